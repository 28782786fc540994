package com.zalririx.iposlite.adapter

import android.widget.AbsListView

/**
 * Asks for the next page once the list is scrolled to within a few rows of its end. Pages count
 * from 1 (the first page is loaded by the screen itself), so the first call asks for page 2. A
 * list that shrinks (reloaded from its first page) starts the count again.
 */
abstract class EndlessScrollListener : AbsListView.OnScrollListener {
    private val visibleThreshold = 5
    private var currentPage = 0
    private var previousTotalItemCount = 0
    private var loading = true

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0
            previousTotalItemCount = 0
            loading = true
        }
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false
            previousTotalItemCount = totalItemCount
            currentPage++
        }
        if (!loading && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
            loading = onLoadMore(currentPage + 1, totalItemCount)
        }
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

    /**
     * Loads the given page; returns true while more data is being loaded.
     */
    abstract fun onLoadMore(page: Int, totalItemsCount: Int): Boolean
}
