/*
 * Lists users in a non-refreshing list where they can be selected, and passes each selection to
 * the host context, the parent fragment and the target fragment. Users whose ids were set as
 * excluded can be filtered out of a loaded list. The first page is loaded as soon as the view is
 * created.
 */
package com.zalvaza.himabu.base.fragment

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.userselect.UserSelectAdapter
import com.zalvaza.himabu.model.realm.User

abstract class BaseUserSelectionFragment : BaseListFragment() {

    interface UserSelectionListener {
        fun onUsersSelected(users: List<User>)
    }

    protected abstract val userAdapter: UserSelectAdapter

    override val alwaysRefreshOnResume: Boolean = false

    /**
     * Null means nothing is excluded.
     */
    private var excludedIds: LongArray? = null

    val selectedUsers: List<User>
        get() {
            // Empty when there is no view; otherwise taken from the list's adapter, not from
            // userAdapter.
            view ?: return emptyList()
            val adapter =
                    requireView().findViewById<RecyclerView>(ViewIdResources.recycleView).adapter as UserSelectAdapter
            return adapter.selectedUsers
        }

    protected fun setExcludedIds(ids: LongArray?) {
        this.excludedIds = ids
    }

    /**
     * Keeps order; with no exclusions the source list itself is returned. Example: ids [2] on
     * users 1, 2, 3 leaves 1 and 3.
     */
    protected fun filterExcluded(src: List<User>): List<User> {
        val ids = excludedIds ?: return src
        val filtered = mutableListOf<User>()
        for (user in src) {
            if (!ids.contains(user.id)) {
                filtered.add(user)
            }
        }
        return filtered
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each of the three that implements the interface gets the call, so one selection can be
        // delivered more than once.
        userAdapter.selectionListener = {
            (context as? UserSelectionListener)?.onUsersSelected(it)
            (parentFragment as? UserSelectionListener)?.onUsersSelected(it)
            (targetFragment as? UserSelectionListener)?.onUsersSelected(it)
        }
        // Pull-to-refresh is turned off.
        requireView().findViewById<SwipeRefreshLayout>(ViewIdResources.refreshLayout).isEnabled = false

        loadPage(0)
    }

    /**
     * Needs a created view; replaces the adapter's selected users and redraws the whole list.
     */
    fun showUsers(users: List<User>) {
        val adapter =
                requireView().findViewById<RecyclerView>(ViewIdResources.recycleView).adapter as UserSelectAdapter
        adapter.selectedUsers = users
        adapter.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
