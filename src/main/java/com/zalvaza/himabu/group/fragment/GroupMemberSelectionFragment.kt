/*
 * Lists the members of one group so the user can pick them, in single or multi-selection mode,
 * with an optional text search. newInstance stores the group id, the selection mode and the
 * excluded ids in the arguments, and onCreate reads them back. The adapter is lazy and copies
 * multiSelect when first built, so it must not be touched before onCreate has run. loadPage
 * fetches members with a cursor kept in lastPageKey and drops the excluded ids from the list.
 */
package com.zalvaza.himabu.group.fragment

import android.os.Bundle
import android.widget.Toast
import com.zalvaza.himabu.base.fragment.BaseUserSelectionFragment
import com.zalvaza.himabu.userselect.UserSelectAdapter
import com.zalvaza.himabu.school.SchoolTypeConfig
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.lazyNone
import org.koin.android.ext.android.get

class GroupMemberSelectionFragment : BaseUserSelectionFragment() {

    companion object {

        /**
         * When exclude is null no exclude key is stored, and onCreate skips that step, leaving
         * only the signed-in user excluded.
         */
        fun newInstance(groupId: Long, exclude: List<Long>? = null, multiSelect: Boolean = false): GroupMemberSelectionFragment {
            return GroupMemberSelectionFragment().also {
                it.arguments = Bundle().also { args ->
                    args.putLong("group_id", groupId)
                    args.putBoolean("arg_multi", multiSelect)
                    exclude?.let { arg ->
                        args.putLongArray("exclude", arg.toLongArray())
                    }
                }
            }
        }

    }

    private var searchText: String? = null
    private var groupId: Long = 0
    private var multiSelect: Boolean = false
    /**
     * Built on first access, so later changes to multiSelect never reach the adapter.
     */
    override val adapter: UserSelectAdapter by lazyNone {
        val school = get<SchoolTypeConfig>()
        UserSelectAdapter(school, account.currentUser).also {
            it.multipleSelection = multiSelect
        }
    }
    override val userAdapter get() = adapter

    /**
     * Stores the text and reloads the list from the first page.
     */
    fun setSearchText(searchText: String) {
        this.searchText = searchText
        refreshData(false)
    }

    override fun loadPage(page: Int) {
        // An empty string is sent as null, so null and empty both mean no text filter.
        val text = if (searchText.isNullOrEmpty()) null else searchText
        // The request pages by the lastPageKey cursor, not by the page number; doFinally calls
        // invoke() after success and error alike.
        addDisposable(
            api.searchGroupMembers(groupId, lastPageKey, text)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doFinally { invoke() }
                .subscribe({
                    // Memberships without a user are dropped; if none remain, the cursor below
                    // keeps its old value.
                    val users = it.groupUsers.mapNotNull { it.user }
                    // The last loaded user's id is the cursor for the next page
                    lastPageKey = users.lastOrNull()?.id ?: lastPageKey
                    // Page 0 replaces the list and later pages append, so 20 shown plus 20 fetched
                    // gives 40 before exclusion filtering.
                    val addAll = if (page == 0) users else adapter.users + users
                    adapter.users = filterExcluded(addAll)
                    adapter.notifyDataSetChanged()
                }, { error ->
                    context?.let { ctx ->
                        Toast.makeText(ctx, error.localizedMessage ?: error.toString(), Toast.LENGTH_SHORT).show()
                    }
                })
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The signed-in user is excluded first, before any ids passed in the arguments are
        // applied.
        account.currentUser?.let {
            setExcludedIds(longArrayOf(it.id))
        }
        arguments?.let {
            groupId = it.getLong("group_id")
        }
        arguments?.getLongArray("exclude")?.let { setExcludedIds(it) }
        arguments?.getBoolean("arg_multi", false)?.let {
            multiSelect = it
        }
    }

}
