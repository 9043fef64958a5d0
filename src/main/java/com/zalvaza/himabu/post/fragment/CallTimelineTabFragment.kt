/*
 * Hosts three timeline tabs in a pager and can open on a chosen tab. Each page is a
 * TimelineFragment built from a fixed list of title and timeline type pairs. newInstance stores
 * the optional start index, which onViewCreated applies.
 */
package com.zalvaza.himabu.post.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base.fragment.BaseTabFragment
import com.zalvaza.himabu.feed.adapter.CachedFragmentPagerAdapter
import com.zalvaza.himabu.post.timeline.TimelineFragment

class CallTimelineTabFragment : BaseTabFragment() {

    companion object {

        fun newInstance(
            initialTab: Int?
        ): CallTimelineTabFragment {

            val fragment = CallTimelineTabFragment()
            val args = Bundle()
            if (initialTab != null) {
                args.putInt("index", initialTab)
            }
            fragment.arguments = args

            return fragment
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // getInt returns 0 for a missing key, so newInstance(null) still selects tab 0; the null
        // check only covers missing arguments.
        arguments?.getInt("index")?.let {
            selectTab(it)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * Created on first access. The count, items and titles all index the same pages list, which
     * keeps titles and timelines aligned.
     */
    override val adapter: CachedFragmentPagerAdapter by lazy { object : CachedFragmentPagerAdapter(childFragmentManager) {

        // Tab title resource paired with the timeline type shown in that tab
        private val pages = listOf(
            R.string.timeline_tab_following to 7,
            R.string.timeline_tab_same to 6,
            R.string.timeline_tab_all to 8
        )

        override fun getCount(): Int {
            return pages.size
        }

        /**
         * Builds a new page for the cached adapter, e.g. position 1 gives a TimelineFragment for
         * type 6 under the timeline_tab_same title.
         */
        override fun getItem(position: Int): Fragment {
            return TimelineFragment.newInstance(
                null,
                pages[position].second
            )
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return getString(pages[position].first)
        }
    } }
}
