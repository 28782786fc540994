package com.zalririx.iposlite.adapter

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class MyPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {

    // Strings to Show In Tabs
    private val tabNames = ArrayList<String>()
    // Fragments
    private val fragments = ArrayList<Fragment>()

    var context: Context? = null
        private set

    /**
     * Title and fragment are added together, so index i gives the tab title and the page of the
     * same tab.
     */
    fun add(fragment: Fragment, title: String) {
        tabNames.add(title)
        fragments.add(fragment)
    }

    /**
     * The page count follows fragments only, and getPageTitle relies on tabNames having the same
     * length.
     */
    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    /**
     * Each page is known by its own fragment, so an adapter built again for the same pager shows
     * its new pages instead of those that the last one left at the same positions.
     */
    override fun getItemId(position: Int): Long {
        return System.identityHashCode(fragments[position]).toLong()
    }

    override fun getPageTitle(position: Int): CharSequence {
        return tabNames[position]
    }
}
