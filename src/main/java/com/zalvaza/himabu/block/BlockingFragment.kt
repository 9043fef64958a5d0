/*
 * Lists the users the current account has blocked, page by page, optionally filtered by a nickname
 * keyword, and lets each row unblock its user. The keyword comes from the fragment arguments in
 * onCreate. Each loadPage call builds a search request from it and asks the API for the page after
 * lastPageKey. The first page replaces the list and sets the activity title to the blocked count
 * over the limit, while later pages are appended. A successful unblock refreshes the list.
 */
package com.zalvaza.himabu.block

import android.os.Bundle
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.api.request.SearchUsersRequest
import com.zalvaza.himabu.base.fragment.BaseListFragment
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.model.SearchCriteria
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.items.UserActionItemHolder
import com.zalvaza.himabu.ui.viewholder.FollowButton
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.BindingAdapter
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject

class BlockingFragment : BaseListFragment() {
    private var searchKeyword: String? = null
    /**
     * Default cap shown in the title; onCreate replaces it with the user's own limit when that is
     * non-zero.
     */
    private var blockingLimit = 1000

    private val userInteractor: AccountRepository by inject()

    override val emptyTitle: String
        get() = getString(R.string.blocking_empty_title)

    override val emptyMessage: String
        get() = getString(R.string.blocking_empty_description)

    override val emptyIconRes: Int
        get() = R.drawable.img_empty_block

    /**
     * Every row gets the Unblock button state, and a tap on it runs unblock for that row's user.
     */
    override val adapter: BindingAdapter = BindingAdapter {
        val typeConfig = get<SchoolTypeConfig>()

        UserActionItemHolder(account,
            typeConfig,
            getActionButtonType = { FollowButton.FollowState.Unblock },
            onActionClick = ::unblock)
    }

    override fun loadPage(currentItemCount: Int) {
        // With no keyword the criteria are null, so the request carries no nickname filter.
        val query = searchKeyword?.let { SearchCriteria(it) }
        val request = SearchUsersRequest(query)

        addDisposable(
            api.getBlockedUsers(lastPageKey, request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doFinally { invoke() }
                .subscribe({ response ->
                    val users = response.users
                    // A response without lastId keeps the previous key, so the next page request
                    // reuses it rather than resetting to the start.
                    lastPageKey = response.lastId ?: lastPageKey

                    // A count of zero marks the first page, the only one that updates the title;
                    // for example 12 blocked users with the default limit give a title built from
                    // 12 and 1000.
                    if (currentItemCount == 0) {
                        (activity as? BlockingActivity)?.setTitle(getString(R.string.blocking_amount, response.blockedCount, blockingLimit))
                    }

                    // The first page replaces the items, so a refresh drops stale rows; later
                    // pages are concatenated after the current items.
                    adapter.items = if (currentItemCount == 0) users else adapter.items + users
                }, { error ->
                    showErrorDialog(error)
                }))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        searchKeyword = arguments?.getString(ARG_SEARCH_KEYWORD)

        // A limit of 0 on the current user is ignored, leaving the default in place.
        account.currentUser?.takeIf { it.blockingLimit != 0 }?.let {
            blockingLimit = it.blockingLimit
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    private fun unblock(user: User) {
        addDisposable(
            userInteractor.unblockUser(user.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // Reloads the list after the server confirms, so the unblocked user disappears
                    // from it.
                    refreshData(false)
                }, { error ->
                    showErrorDialog(error)
                }))
    }

    companion object Factory {
        private const val ARG_SEARCH_KEYWORD = "search_keyword"

        /**
         * The keyword is stored even when null, and reading it back yields null, which loadPage
         * treats as no filter.
         */
        fun newInstance(searchKeyword: String?): BlockingFragment {
            val fragment = BlockingFragment()
            fragment.arguments = Bundle().also {
                it.putString(ARG_SEARCH_KEYWORD, searchKeyword)
            }

            return fragment
        }
    }
}
