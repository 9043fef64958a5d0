/*
 * Lists the current user's followings so that some can be picked for an invite, paging with a
 * cursor and narrowing the list by optional search text. newInstance stores ids to leave out in
 * the fragment arguments, and onCreate hands them to the base class. Each loadPage call fetches
 * one page off the main thread and moves the cursor forward. It then replaces or extends the
 * adapter list and drops the excluded users. search stores the query that later loads send with
 * each request.
 */
package com.zalvaza.himabu.common.fragment

import android.os.Bundle
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.api.request.SearchUsersRequest
import com.zalvaza.himabu.base.fragment.BaseUserSelectionFragment
import com.zalvaza.himabu.model.SearchCriteria
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.userselect.UserSelectAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.koin.android.ext.android.get

class UserInviteFragment: BaseUserSelectionFragment() {
    companion object {
        /**
         * Creates a new instance of User Invite
         *
         * @param exclude           [LongArray] of user ids to exclude
         *
         */
        fun newInstance(exclude: LongArray?): UserInviteFragment
            = UserInviteFragment().apply { arguments = Bundle().apply { putLongArray("exclude", exclude) } }
    }

    /* Data */
    // Adapter
    override val userAdapter : UserSelectAdapter =
            UserSelectAdapter(get<SchoolTypeConfig>(), account.currentUser)

    // Request options
    private var searchText: String? = null
    // Empty display
    override val emptyTitle: String
        get() = getString(R.string.invite_empty_title)
    override val emptyMessage: String
        get() = getString(R.string.invite_empty_description)
    override val emptyIconRes: Int = R.drawable.img_empty_friend

    /* UI Lifecycle */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reads the same "exclude" key that newInstance writes; a fragment created without that
        // argument passes null.
        val excludeIdList = arguments?.getLongArray("exclude")
        setExcludedIds(excludeIdList)
    }

    /* Implementation */
    override val adapter: RecyclerView.Adapter<*>
        get() = userAdapter

    override fun loadPage(pageNumber: Int) {
        addDisposable(
            api.getUserFollowings(
                    account.currentUser!!.id,
                    lastPageKey,
                    SearchUsersRequest(if (searchText != null) { SearchCriteria(searchText!!) } else { null })
                )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .doFinally { invoke() }
                    .subscribe(
                        { response ->
                            val users = response.users
                            // When the response carries no cursor, the previous key stays, so the
                            // next request sends the same key again.
                            lastPageKey = response.lastFollowId ?: lastPageKey
                            // Page 0 starts over and later pages append. For example, 20 users on
                            // page 0 give a 20-item list, and 15 more on page 1 give 35. The
                            // exclusion filter then runs over the whole merged list.
                            val updatedUsers =
                                if (pageNumber == 0) users else userAdapter.users.plus(users)
                            userAdapter.users = filterExcluded(updatedUsers)
                            userAdapter.notifyDataSetChanged()
                        },
                        { error ->
                            context?.let {
                                Toast.makeText(it, error.localizedMessage ?: error.toString(), Toast.LENGTH_SHORT).show()
                            }
                        }
                    )
        )
    }

    /* Actions */
    fun search(searchText: String) {
        // The text stays set, so every later page request is filtered by it, not just this
        // refresh.
        this.searchText = searchText
        refreshData(false)
    }
}
