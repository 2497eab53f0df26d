/*
 * Hands a fixed list of fragments to a ViewPager: the constructor stores the list, getItem returns
 * the fragment at a position and getCount returns the list size.
 */
package com.lorvalio.scan.access.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class MainPagerAdapter : FragmentPagerAdapter {

    private var listFragments: ArrayList<Fragment>? = null

    constructor(fm: FragmentManager, listFragments: ArrayList<Fragment>) : super(fm) {
        this.listFragments = listFragments
    }

    /**
     * Position must be within 0 until the list size.
     */
    override fun getItem(position: Int): Fragment {

        return listFragments?.get(position)!!
    }

    override fun getCount(): Int {
        return listFragments?.size!!
    }

    /**
     * The inherited PagerAdapter default reports every page as unchanged in position.
     */
    override fun getItemPosition(`object`: Any): Int {
        return super.getItemPosition(`object`)
    }


}
