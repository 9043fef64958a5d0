/*
 * Shows the fragments of a subclass-supplied CachedFragmentPagerAdapter as tabs, with a TabLayout
 * bound to a ViewPager in the fragment_tabs layout. Each public accessor finds the pager again
 * from the view and falls back to null, nothing or 0 when there is no view. Selecting a tab moves
 * the pager, calls the onTabChanged hook and scrolls a BaseListFragment page back to its top.
 * onTabChanged also runs once when the view is set up, so subclasses see the starting tab too.
 */
package com.zalvaza.himabu.base.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.feed.adapter.CachedFragmentPagerAdapter

abstract class BaseTabFragment : BaseFragment() {

    /**
     * Returns null when there is no view or the pager holds another kind of adapter.
     */
    fun getFragmentAt(position: Int): Fragment? {
        view ?: return null

        val viewPager = requireView().findViewById<ViewPager>(ViewIdResources.viewPager)
        val adapter = viewPager.adapter as? CachedFragmentPagerAdapter
        return adapter?.getFragmentAt(position)
    }

    protected abstract val adapter: CachedFragmentPagerAdapter

    /**
     * Does nothing when there is no view; the index is handed to the pager as given.
     */
    fun selectTab(index: Int) {
        view ?: return
        val viewPager = requireView().findViewById<ViewPager>(ViewIdResources.viewPager)
        viewPager.currentItem = index
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_tabs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val viewPager = requireView().findViewById<ViewPager>(ViewIdResources.viewPager)
        viewPager.adapter = adapter
        // Keeps up to five pages on each side alive so their fragments are not rebuilt on every
        // switch.
        viewPager.offscreenPageLimit = 5

        val tabLayout = requireView().findViewById<TabLayout>(ViewIdResources.tabLayout)
        // Builds the tabs from the adapter's pages before the listener is added.
        tabLayout.setupWithViewPager(requireView().findViewById(ViewIdResources.viewPager))
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabReselected(tab: TabLayout.Tab) {
                /* unused */
            }

            // The pager follows the selected tab through setupWithViewPager; moving it back to the
            // unselected tab here would bounce between the two tabs without end.
            override fun onTabUnselected(tab: TabLayout.Tab) {
                /* unused */
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                // TabLayout calls this listener before the pager's own, so the pager is moved
                // here first for onTabChanged to read the selected page.
                val pager = requireView().findViewById<ViewPager>(ViewIdResources.viewPager)
                pager.currentItem = tab.position
                this@BaseTabFragment.onTabChanged()
                // Unlike getFragmentAt, this cast is not safe and throws if the pager holds
                // another adapter.
                val adapter = pager.adapter as CachedFragmentPagerAdapter
                val itemFragment = adapter.getFragmentAt(tab.position)
                if (itemFragment is BaseListFragment) {
                    itemFragment.scrollToTop()
                }
            }
        })
        // Fires once for the tab shown at startup.
        onTabChanged()
    }

    /**
     * Empty by default; subclasses override it to react to the current tab.
     */
    protected open fun onTabChanged() {

    }

    fun getCurrentPosition(): Int {
        return  if (view != null) {
            requireView().findViewById<ViewPager>(ViewIdResources.viewPager).currentItem
        } else {
            // Without a view the first tab is reported.
            0
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
