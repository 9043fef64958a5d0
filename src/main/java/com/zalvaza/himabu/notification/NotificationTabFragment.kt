/*
 * Shows a tab strip with four notification pages and lays out the strip once the view exists. The
 * inner adapter maps positions 0 to 3 to titles and page fragments, and the base class uses it
 * through the lazily built adapter property. After the view is created, the strip is resized and
 * set to scroll, and the tab named by the launching intent is selected.
 */
package com.zalvaza.himabu.notification

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.tabs.TabLayout
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.base.fragment.BaseTabFragment
import com.zalvaza.himabu.feed.adapter.CachedFragmentPagerAdapter
import com.zalvaza.himabu.notification.activity.ActivityFragment
import com.zalvaza.himabu.notification.footprint.FootprintFragment
import com.zalvaza.himabu.util.putArgs
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.statusBarHeight

class NotificationTabFragment : BaseTabFragment() {


    /**
     * Titles and pages use the same position mapping, and any position other than 0 to 2 falls to
     * the fourth page.
     */
    private inner class TabPagerAdapter(fragmentManager: FragmentManager) : CachedFragmentPagerAdapter(fragmentManager) {

        override fun getPageTitle(position: Int): CharSequence {
            return when (position) {
                0 -> getString(R.string.notification_tab_important)
                1 -> getString(R.string.notification_tab_reaction)
                2 -> getString(R.string.notification_tab_footprint)
                else -> getString(R.string.notification_tab_my_footprint)
            }
        }

        /**
         * Positions 0 and 1 both build an ActivityFragment that differs only in its flag (true,
         * then false); positions 2 and 3 build a FootprintFragment with Args(false), then
         * Args(true).
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> {
                    ActivityFragment.newInstance(true)
                }
                1 -> {
                    ActivityFragment.newInstance(false)
                }
                2 -> FootprintFragment().apply {
                    putArgs(FootprintFragment.Args(false))
                }
                else -> FootprintFragment().apply {
                    putArgs(FootprintFragment.Args(true))
                }
            }
        }

        /**
         * The order of the four pages here must match getPageTitle and getItem, which both
         * map positions 0 to 3.
         */
        override fun getCount(): Int {
            return 4
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()
        // Top padding equal to the status bar height keeps the content below the status bar.
        view.setPadding(0, context.statusBarHeight, 0, 0)
        requireView().findViewById<TabLayout>(ViewIdResources.tabLayout).apply {
            // The strip height is 50 dp converted to pixels for this device.
            layoutParams.height = this@NotificationTabFragment.dpToPx(50f)
        }
        // Open the tab requested by the launching intent, if any
        activity?.intent?.getIntExtra("notification_tab_index", 0)?.let {
            // If the activity or its intent is null, nothing is selected; a missing extra selects
            // tab 0.
            selectTab(it)
        }
        requireView().findViewById<TabLayout>(ViewIdResources.tabLayout).apply {
            layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
        }

        requireView().findViewById<TabLayout>(ViewIdResources.tabLayout).apply {
            // Scrollable mode lets tabs scroll sideways when their titles do not fit the width.
            tabMode = TabLayout.MODE_SCROLLABLE
        }


    }

    /**
     * The adapter is built once, on first access, and uses childFragmentManager so the pages are
     * children of this fragment.
     */
    override val adapter: CachedFragmentPagerAdapter by lazy {
        TabPagerAdapter(childFragmentManager)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(): NotificationTabFragment {
            return NotificationTabFragment().apply {
                // The fragment starts with an empty arguments Bundle.
                arguments = Bundle()
            }
        }
    }
}
