/*
 * Hosts five search tabs in a scrollable tab strip: all users, recommended, and three ranking
 * modes. pageItems fixes the tab order, and the adapter builds each page from the matching TabItem
 * factory. On each tab change, the fragment toggles the host SearchActivity's search and
 * follow-all buttons. It does this by comparing the current pager page with the tab instances.
 */
package com.zalvaza.himabu.search

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.feed.adapter.CachedFragmentPagerAdapter
import com.zalvaza.himabu.base.fragment.BaseTabFragment
import com.zalvaza.himabu.search.ranking.SearchRankingUserFragment

class SearchTabFragment : BaseTabFragment() {
    companion object {
        fun newInstance(): SearchTabFragment {
            return SearchTabFragment().apply {
                arguments = Bundle()
            }
        }
    }

    private val allTab = TabItem(R.string.search_tab_all) {
        SearchUserFragment()
    }

    private val recommendedTab = TabItem(R.string.search_tab_recommended) {
        SearchRecommendedUserFragment()
    }

    private val rookieTab = TabItem(R.string.search_tab_ranking_rookie) {
        SearchRankingUserFragment.newInstance(SearchRankingUserFragment.Mode.ROOKIE)
    }

    private val middleTab = TabItem(R.string.search_tab_ranking_middle) {
        SearchRankingUserFragment.newInstance(SearchRankingUserFragment.Mode.MIDDLE)
    }

    private val allTimeTab = TabItem(R.string.search_tab_ranking_all_time) {
        SearchRankingUserFragment.newInstance(SearchRankingUserFragment.Mode.ALL_TIME)
    }

    /**
     * The order here is the page order. onTabChanged compares entries by identity, because TabItem
     * is a plain class, so each tab must remain this single instance.
     */
    private val pageItems = listOf(allTab, recommendedTab, rookieTab, middleTab, allTimeTab)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // タブを内容の幅のまま横スクロールで並べる
        requireView().findViewById<TabLayout>(ViewIdResources.tabLayout).layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        requireView().findViewById<TabLayout>(ViewIdResources.tabLayout).tabMode = TabLayout.MODE_SCROLLABLE
    }

    override fun onTabChanged() {
        (activity as? SearchActivity)?.let { activity ->
            val tab = pageItems.getOrNull(activity.findViewById<ViewPager>(ViewIdResources.viewPager).currentItem)
            // If the host is not a SearchActivity, nothing is toggled. A pager index outside
            // pageItems gives null, which hides both buttons.
            activity.setSearchButtonVisible(tab == allTab)
            // Follow-all shows only on the recommended page, and only until the presenter reports
            // the follow prompt as seen.
            activity.setFollowAllVisible(tab == recommendedTab && activity.presenter.hasSeenFollowPrompt().not())
        }
    }

    override val adapter: CachedFragmentPagerAdapter by lazy {
        object : CachedFragmentPagerAdapter(childFragmentManager) {
            override fun getCount(): Int = pageItems.size

            /**
             * Invokes the tab's factory, so each call yields a new fragment instance.
             */
            override fun getItem(position: Int): Fragment = pageItems[position].factory()

            override fun getPageTitle(position: Int): CharSequence = getString(pageItems[position].titleRes)
        }
    }

    /**
     * Acts only when the fragment at the current position is a SearchUserFragment; any other page
     * is left untouched.
     */
    fun refreshUserList() {
        (getFragmentAt(getCurrentPosition()) as? SearchUserFragment)?.clearViewCacheAndRefresh()
    }

    private class TabItem(@StringRes val titleRes: Int, val factory: () -> Fragment)
}
