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

    override fun getPageTitle(position: Int): CharSequence {
        return tabNames[position]
    }
}
