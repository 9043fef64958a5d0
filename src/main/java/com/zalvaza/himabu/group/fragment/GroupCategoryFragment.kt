/*
 * Builds a tabbed screen of group categories: four built-in tabs come first, followed by
 * categories from the local store sorted by rank or, if that store is empty, from the network.
 * onViewCreated assembles the list and then calls setupCategoryTabs and setupSearchBar, either
 * directly or from the subscription callback on the main thread. Each category becomes a
 * GroupFragment page through CategoryPagerAdapter and a CategoryTabView tab, and both map the same
 * negative ids to fixed list kinds or icons. Selecting a tab scrolls that page's list to the top,
 * and the search bar opens GroupSearchActivity.
 */
package com.zalvaza.himabu.group.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import app.imageloader.drawable.RoundedBackgroundDrawable as BackgroundDrawable
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.base.adapter.BaseFragmentPagerAdapter
import com.zalvaza.himabu.base.fragment.BaseFragment
import com.zalvaza.himabu.base.fragment.BaseListFragment
import com.zalvaza.himabu.cache.RealmDataStore
import com.zalvaza.himabu.group.activity.GroupSearchActivity
import com.zalvaza.himabu.interactor.GroupInteractor
import com.zalvaza.himabu.model.realm.GroupCategory
import com.zalvaza.himabu.util.loadImageFromUrl
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.color as getColor
import jp.bralevio.android.utils.view.statusBarHeight
import jp.bralevio.android.utils.view.setLeftIcon
import org.koin.android.ext.android.inject

class GroupCategoryFragment : BaseFragment() {

    /**
     * Resolved lazily by Koin on first access, like groupInteractor below.
     */
    private val dataStore: RealmDataStore by inject()

    private val groupInteractor: GroupInteractor by inject()

    private fun setupCategoryTabs(categories: List<GroupCategory>) {
        // setupCategoryTabs can run from an async callback after the view is gone, and requireView
        // would throw then, so it returns early.
        if (view == null) return
        requireView().findViewById<ViewPager>(ViewIdResources.categoryViewPager).apply {
            adapter = CategoryPagerAdapter(categories, childFragmentManager)
            // The limit equals the page count, so every created page stays alive. For example, 4
            // built-in and 3 server categories give 7 pages and a limit of 7.
            offscreenPageLimit = categories.size
        }
        // setupWithViewPager creates one tab per adapter page. getCount returns categories.size,
        // so categories[index] below always has an entry for each tab.
        requireView().findViewById<TabLayout>(ViewIdResources.tabLayoutCategory).setupWithViewPager(requireView().findViewById(ViewIdResources.categoryViewPager))
        (0 until requireView().findViewById<TabLayout>(ViewIdResources.tabLayoutCategory).tabCount).forEach { index ->
            val tab = requireView().findViewById<TabLayout>(ViewIdResources.tabLayoutCategory).getTabAt(index)
            val tabView = CategoryTabView(requireContext(), categories[index])
            tab?.customView = tabView
        }
        requireView().findViewById<TabLayout>(ViewIdResources.tabLayoutCategory).addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }
            // Only a change of selection scrolls. Reselecting the current tab does nothing because
            // onTabReselected is empty.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let {
                    // If the page is not a BaseListFragment, the safe cast yields null and nothing
                    // scrolls.
                    val fragment = (requireView().findViewById<ViewPager>(ViewIdResources.categoryViewPager).adapter as BaseFragmentPagerAdapter)
                            .getFragmentAt(tab.position) as? BaseListFragment
                    fragment?.scrollToTop()
                }
            }
        })
        // A user with zero groups opens on the second page (-222, all) instead of the joined list.
        // When currentUser is null, null == 0 is false and the first page stays.
        if (account.currentUser?.groupsUsersCount == 0)
            requireView().findViewById<ViewPager>(ViewIdResources.categoryViewPager).currentItem = 1
    }

    // Built-in categories use negative ids so they never clash with server categories
    private fun createDefaultCategories() : List<GroupCategory> {
        val category1 = GroupCategory().apply {
            id = -111L
            name = getString(R.string.group_category_joining)
        }
        val category2 = GroupCategory().apply {
            id = -222L
            name = getString(R.string.group_category_all)
        }
        val category3 = GroupCategory().apply {
            id = -333L
            name = getString(R.string.group_category_popular_week)
        }
        val category4 = GroupCategory().apply {
            id = -444L
            name = getString(R.string.group_category_popular_all)
        }
        // List order fixes the first four tabs. The ids must match the when branches in
        // CategoryPagerAdapter and CategoryTabView, or these tabs fall through to the
        // server-category path.
        return listOf(category1, category2, category3, category4)
    }

    private fun setupSearchBar() {
        // This has the same guard as setupCategoryTabs, because it is also called from the async
        // callback.
        if (view == null) return
        requireView().findViewById<TextView>(ViewIdResources.textSearch).apply {
            background = BackgroundDrawable(resources, R.color.bg_search)
            setOnClickListener {
                // The label is needed because inside apply the receiver is the TextView, so this
                // alone would not refer to the fragment.
                this@GroupCategoryFragment.startActivity(Intent(context, GroupSearchActivity::class.java))
            }
            setText(R.string.group_search_hint)
            setTextColor(getColor(R.color.text_4))
            setLeftIcon(R.drawable.ic_search, R.color.text_4)
        }
        // The cast assumes the app bar's parent is a CoordinatorLayout. The new behavior's canDrag
        // returns false, so the user cannot drag the app bar itself.
        if (requireView().findViewById<AppBarLayout>(ViewIdResources.appBarLayout).layoutParams != null) {
            val params = (requireView().findViewById<AppBarLayout>(ViewIdResources.appBarLayout).layoutParams as CoordinatorLayout.LayoutParams)
            val behavior = AppBarLayout.Behavior()
            behavior.setDragCallback(object : AppBarLayout.Behavior.DragCallback() {
                override fun canDrag(appBarLayout: AppBarLayout): Boolean {
                    return false
                }
            })
            params.behavior = behavior
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_group_tabs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Top padding equal to the status bar height keeps the content clear of the status bar.
        view.setPadding(0, requireContext().statusBarHeight, 0, 0)

        // The list is mutable so cached or fetched categories append after the four built-ins and
        // keep them first.
        val categories = createDefaultCategories().toMutableList()
        // Categories are ordered by their rank field, and that order becomes the tab order after
        // the built-ins.
        val cachedCategories = dataStore.findAllSorted(GroupCategory::class.java, "rank")
        // The network is queried only when the cache is empty. On error only the built-in tabs
        // and the search bar are built.
        if (cachedCategories.isEmpty()) {
            // The network is called only here. The results are appended for this view but not
            // written to dataStore in this code.
            addDisposable(groupInteractor.getGroupCategories()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        categories.addAll(it.groupCategories)
                        this.setupCategoryTabs(categories)
                        this.setupSearchBar()
                    }, {
                        // On failure, only the four built-in tabs are shown.
                        this.setupCategoryTabs(categories)
                        this.setupSearchBar()
                    })
            )
        } else {
            categories.addAll(cachedCategories)
            this.setupCategoryTabs(categories)
            this.setupSearchBar()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private inner class CategoryPagerAdapter(
            private val categories: List<GroupCategory>,
            fragmentManager: FragmentManager
    ) : BaseFragmentPagerAdapter(fragmentManager) {
        override fun getCount() = categories.size
        /**
         * Built-in ids pick a fixed list kind, and -444 passes an empty string. Any other id, for
         * example a server category with id 17, passes null with the category object itself.
         */
        override fun getItem(position: Int) = when (categories[position].id) {
            -111L -> GroupFragment.newInstance("mine")
            -222L -> GroupFragment.newInstance("all")
            -333L -> GroupFragment.newInstance("this_week")
            -444L -> GroupFragment.newInstance("")
            else -> GroupFragment.newInstance(null, categories[position])
        }
    }

    /**
     * This is the custom tab content that replaces each default tab view created by
     * setupWithViewPager.
     */
    private inner class CategoryTabView(
            context: Context,
            groupCategory: GroupCategory
    ) : FrameLayout(context) {

        private val titleView: TextView
        private val iconView: ImageView


        init {
            // Inflating with this as the root attaches the layout's views to this FrameLayout, so
            // the findViewById calls below search inside the tab.
            View.inflate(context, R.layout.view_group_category_tab, this)
            titleView = findViewById(R.id.textCategoryName)
            iconView = findViewById(R.id.imageCategoryIcon)
            titleView.text = groupCategory.name
            // Built-in ids use bundled drawables because they have no icon URL. Other categories
            // load their icon from groupCategory.icon.
            when (groupCategory.id) {
                -111L -> iconView.setImageResource(R.drawable.img_group_category_joined)
                -222L -> iconView.setImageResource(R.drawable.img_group_category_all)
                -333L -> iconView.setImageResource(R.drawable.img_group_category_weekly_popular)
                -444L -> iconView.setImageResource(R.drawable.img_group_category_all_popular)
                else -> iconView.loadImageFromUrl(groupCategory.icon)
            }
        }
    }
}
