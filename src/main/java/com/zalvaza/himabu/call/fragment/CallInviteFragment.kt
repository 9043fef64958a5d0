/*
 * Lists users who can be invited to a conference call and sends invitations one user at a time.
 * newInstance stores the ids and keyword in arguments, onCreate reads them back, and loadPage then
 * fetches either the current user's followings (groupId 0) or that group's members, paging with
 * lastPageKey. Both paths drop excluded ids. An invite click goes through inviteUser, which
 * records the id in invitedIds (the list handed to every row holder) and passes the updated ids to
 * a parent CallInviteDialog.
 */
package com.zalvaza.himabu.call.fragment

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.webrtclib.R
import com.zalvaza.himabu.api.request.SearchUsersRequest
import com.zalvaza.himabu.base.fragment.BaseListFragment
import com.zalvaza.himabu.call.dialog.CallInviteDialog
import com.zalvaza.himabu.call.holder.InviteItemHolder
import com.zalvaza.himabu.model.SearchCriteria
import com.zalvaza.himabu.model.realm.User
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.BindingAdapter
import jp.bralevio.android.utils.view.RxAlertDialog

class CallInviteFragment : BaseListFragment() {

    private var conferenceId = 0L
    private var groupId = 0L
    private var excludeIds = LongArray(0)
    /**
     * Each InviteItemHolder the adapter builds receives this list, so after adding an id,
     * notifyDataSetChanged lets rows rebind against the new contents.
     */
    private val invitedIds = mutableListOf<Long>()
    private var searchKeyword: String? = null

    override val itemDecorations: List<RecyclerView.ItemDecoration> = listOf()

    override val backgroundRes: Int = R.color.transparent

    override val adapter: BindingAdapter = BindingAdapter {
        InviteItemHolder(invitedIds = invitedIds,
            onProfileClick = ::openUserProfile,
            onInviteClick = ::inviteUser)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments fall back to 0 or an empty array; a groupId of 0 makes loadPage search
        // followings instead of group members.
        conferenceId = arguments?.getLong("conference_id") ?: 0L
        groupId = arguments?.getLong("group_id") ?: 0L
        excludeIds = arguments?.getLongArray("exclude_ids") ?: LongArray(0)
        // Ids invited before this fragment existed are seeded here, so they stay in the set later
        // sent to the parent dialog.
        arguments?.getLongArray("invited_ids")?.let { invitedIds.addAll(it.toList()) }
        searchKeyword = arguments?.getString("search_keyword")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun loadPage(page: Int) {
        if (groupId == 0L) {
            val request = SearchUsersRequest(searchKeyword?.let { SearchCriteria(it) })
            val user = account.currentUser!!
            addDisposable(api.getUserFollowings(user.id, lastPageKey, request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doAfterTerminate { finishLoading() }
                .subscribe({ response ->
                    val users = response.users
                    val lastFollowId = response.lastFollowId
                    // Followings are paged by the returned last follow id; a null id keeps the
                    // current key, so the next request reuses it.
                    lastPageKey = lastFollowId ?: lastPageKey
                    // Page 0 replaces the list and later pages append to what the adapter already
                    // holds. With excludeIds [5], user 5 is dropped from every page, and non-User
                    // items are dropped too.
                    val items = if (page == 0) users else adapter.items + users
                    adapter.items = items.filter { it is User && it.id !in excludeIds }
                }, { showErrorDialog(it) }))
        } else {
            addDisposable(api.searchGroupMembers(groupId, lastPageKey, searchKeyword)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doAfterTerminate { finishLoading() }
                .subscribe({ response ->
                    val items = response.groupUsers.mapNotNull { it.user }
                    // The next group-member page key is the last user's id on this page; an empty
                    // page keeps the previous key.
                    lastPageKey = items.lastOrNull()?.id ?: lastPageKey
                    // Same replace-or-append rule and exclusion filter as the followings branch.
                    val allItems = if (page == 0) items else adapter.items + items
                    adapter.items = allItems.filter { it is User && it.id !in excludeIds }
                }, { showErrorDialog(it) }))
        }

    }

    private fun openUserProfile(user: User) {
        navigator.openUserProfile(user, true)
    }

    private fun inviteUser(user: User) {
        // Ignores the tap while debouncer reports throttling.
        if (debouncer.isThrottled()) return

        addDisposable(
            api.inviteUsersToConferenceCall(conferenceId, listOf(user.id))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // The id is recorded only after the invite request succeeds; if the parent is
                    // not a CallInviteDialog the safe cast yields null and no ids are passed up.
                    invitedIds.add(user.id)
                    (parentFragment as? CallInviteDialog)?.setSelectedIds(invitedIds.toLongArray())
                    adapter.notifyDataSetChanged()
                }, {
                    // On failure an alert is shown and its result ignored; invitedIds is left
                    // unchanged.
                    RxAlertDialog(requireContext(), 0, com.bralevio.himabuThai.R.string.common_invite_fail,
                        com.bralevio.himabuThai.R.string.common_ok, 0)
                        .toSingle()
                        .subscribe({}, {})
                }))
    }

    companion object {

        fun newInstance(conferenceId: Long, groupId: Long, excludeIds: LongArray?, invitedIds: LongArray?, searchKeyword: String?) =
            CallInviteFragment().apply {
                // Keys match those read in onCreate. Null arrays are not stored, which onCreate
                // turns into no exclusions and no seeded invites.
                arguments = Bundle()
                arguments?.putLong("conference_id", conferenceId)
                arguments?.putLong("group_id", groupId)
                if (excludeIds != null) {
                    arguments?.putLongArray("exclude_ids", excludeIds)
                }
                if (invitedIds != null) {
                    arguments?.putLongArray("invited_ids", invitedIds)
                }
                arguments?.putString("search_keyword", searchKeyword)
            }
    }
}
