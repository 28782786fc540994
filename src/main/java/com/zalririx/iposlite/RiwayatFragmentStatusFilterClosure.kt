/*
 * Reacts to the status radio buttons. For each of the two handled ids, it empties both lists,
 * shows the refresh spinner and starts a fresh page-1 load with the reset marker, semuaa or Voida.
 * It then stores the plain status so that later scroll pages use the same filter. It also replaces
 * the fragment's pull-to-refresh listener, so refreshing keeps the chosen filter. Other ids are
 * ignored.
 */
package com.zalririx.iposlite

import android.widget.RadioGroup

class RiwayatFragmentStatusFilterClosure(private val fragment: RiwayatFragment) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        when (checkedId) {
            R.id.semuaStatus -> {
                fragment.historyList!!.clear()
                fragment.transferList!!.clear()
                fragment.swipeRef!!.isRefreshing = true;
                fragment.listHistory("semuaa", fragment.pages)
                // This is set after listHistory starts, and listHistory reads only its argument,
                // so the field matters only for pages loaded later by scrolling.
                fragment.status = "semua"

                fragment.swipeRef!!.setOnRefreshListener {
                    if(fragment.historyList != null){
                        fragment.historyList!!.clear()
                        fragment.transferList!!.clear()
                    }
                    fragment.listHistory("semuaa", fragment.pages)
                    fragment.status = "semua"
                }
            }
            R.id.voidStatus -> {
                fragment.historyList!!.clear()
                fragment.transferList!!.clear()
                fragment.swipeRef!!.isRefreshing = true;
                fragment.listHistory("Voida", fragment.pages)
                // As with semua, the marker Voida resets paging for this load, while the stored
                // Void keeps the void filter for later pages.
                fragment.status = "Void"

                fragment.swipeRef!!.setOnRefreshListener {
                    if(fragment.historyList != null){
                        fragment.historyList!!.clear()
                        fragment.transferList!!.clear()
                    }
                    fragment.listHistory("Voida", fragment.pages)
                    fragment.status = "Void"
                }
            }
        }
    }
}
