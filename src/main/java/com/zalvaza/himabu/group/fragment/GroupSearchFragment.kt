/*
 * Searches groups by a query and shows the results in a paged list, with empty-state texts that
 * differ between having no query and having a query with no hits. setSearchQuery stores the query
 * and reloads. loadPage clears the list when the query is blank, and otherwise requests a page and
 * adds the visible groups. Subscriptions are held in a CompositeDisposable that is cleared when
 * the view is destroyed.
 */
package com.zalvaza.himabu.group.fragment

import android.annotation.SuppressLint
import androidx.recyclerview.widget.LinearLayoutManager
import com.bralevio.himabuThai.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.lazyNone

class GroupSearchFragment : GroupFragment() {

    private var searchQuery: String? = null

    private val disposables = CompositeDisposable()

    val isEmptyStateEnabled: Boolean = true

    override val emptyTitle: String
        get() = getString(
            if (searchQuery.isNullOrEmpty()) R.string.group_search_empty_title
            else R.string.group_search_empty_title_result
        )

    @SuppressLint("CheckResult")
    override fun loadPage(page: Int) {
        // Without a query there is nothing to search; show an empty list
        if (searchQuery.isNullOrEmpty()) {
            adapter.clear()
            adapter.notifyDataSetChanged()
            invoke()
            return
        }
        // Both the page number and the lastPageKey cursor are sent; doFinally calls invoke() after
        // success or error.
        disposables.add(api.searchGroup(page, searchQuery.orEmpty(), lastPageKey)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doFinally {
                invoke()
            }
            .subscribe({
                val groups = it.groups
                // Page 0 resets the cursor to the first result's updatedAt and clears the old
                // rows; an empty result keeps the previous cursor.
                if (page == 0) {
                    lastPageKey = groups?.firstOrNull()?.updatedAt ?: lastPageKey
                    adapter.clear()
                }
                if (!groups.isNullOrEmpty()) {
                    // Only groups that pass filterVisibleGroups are shown.
                    adapter.addItems(filterVisibleGroups(groups))
                }

                adapter.notifyDataSetChanged()
            }, { showError(it) }))
    }

    override fun onDestroyView() {
        // clear rather than dispose keeps the container usable if the view is created again.
        disposables.clear()
        super.onDestroyView()
    }

    fun setSearchQuery(query: String) {
        // Without a view the call is ignored, so the query is not stored either.
        view ?: return
        searchQuery = query
        refreshData(playSound = false)
    }

    override val emptyMessage: String get() {
        // The result variant inserts the query into its string.
        return if (searchQuery.isNullOrEmpty()) resources.getString(R.string.group_search_empty_description) else
            resources.getString(R.string.group_search_empty_description_result, searchQuery)
    }

    override val layoutManager: LinearLayoutManager by lazyNone {
        LinearLayoutManager(activity)
    }
}
