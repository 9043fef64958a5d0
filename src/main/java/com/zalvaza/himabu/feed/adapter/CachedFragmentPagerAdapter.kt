package com.zalvaza.himabu.feed.adapter

import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Extended implementation of the [FragmentPagerAdapter]
 *
 * It keeps track of all the fragments that the adapter instantiates with [instantiateItem]
 * and allows fragments at positions to be retrieved with [getFragmentAt] via a [SparseArray].
 */
abstract class CachedFragmentPagerAdapter(fragmentManager: FragmentManager): FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val fragments = SparseArray<Fragment>()

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The base class may return a fragment the FragmentManager already holds, so the map stays
        // current.
        val fragment = super.instantiateItem(container, position) as Fragment
        fragments.put(position, fragment)
        return fragment
    }

    fun getFragmentAt(position: Int): Fragment? =
       fragments.get(position)

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        super.destroyItem(container, position, obj)
        // Destroyed pages are dropped, so getFragmentAt returns null for them until they are
        // created again.
        fragments.remove(position)
    }
}
