/*
 * Wraps a page count and a position-to-Fragment factory in a ViewPager2 FragmentStateAdapter bound
 * to the given activity.
 */
package com.lansadex.lib_base.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

object AdapterUtils {
    fun createViewPagerAdapter(activity: FragmentActivity, count: Int, create: (Int) -> Fragment): FragmentStateAdapter =
        object : FragmentStateAdapter(activity) {
            override fun getItemCount() = count
            // The pager calls this per page, and the factory should build a new Fragment each
            // time.
            override fun createFragment(position: Int) = create(position)
        }
}
