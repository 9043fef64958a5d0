/*
 * Shows a group's members as a paged list with the owner listed first, or keyword search results
 * without the owner. loadPage fetches the group once and caches it in currentGroup, then loads
 * members either by page number or, when searching, by the key of the last user already shown.
 * Each result is merged into members, and updateAdapterItems rebuilds the whole adapter list from
 * it. A long press stores the target in pendingUser and opens a bottom sheet of role actions.
 * onActionSelected applies the chosen action to that user and then clears it; role changes drop
 * the cached group and reload from page 0.
 */
package com.zalvaza.himabu.group.fragment

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.api.response.GetUsersResponse
import com.zalvaza.himabu.base.fragment.BaseListFragment
import com.zalvaza.himabu.items.CommonHeaderDelegate
import com.zalvaza.himabu.items.UserActionItemHolder
import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog
import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog.ActionType
import com.zalvaza.himabu.ui.viewholder.FollowButton
import com.zalvaza.himabu.interactor.GroupInteractor
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.util.FragmentArgs
import com.zalvaza.himabu.util.LoadingTransformers
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.BindingAdapter
import jp.bralevio.android.utils.view.lazyNone as unsafeLazy
import kotlinx.android.parcel.Parcelize
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject

/**
 * グループのメンバー一覧
 */
class GroupMemberFragment : BaseListFragment(), BottomSheetMenuDialog.OnActionSelectedListener {

    private val groupInteractor: GroupInteractor by inject()
    override val adapter = BindingAdapter({
        UserActionItemHolder(
                get(),
                get(),
                getActionButtonType = ::getUserActionButtonType,
                onItemClick = { navigator.openProfile(it.id) },
                onActionClick = ::toggleFollow,
                onItemLongClick = ::onItemLongClick)
    }, ::CommonHeaderDelegate)
    /**
     * Returned by emptyIconRes as the icon resource for the empty state.
     */
    private val emptyIcon = 2131231481
    private var currentGroup: Group? = null
    private var members: List<User> = emptyList()
    private var pendingUser: User? = null
    private var pagingEnabled = false

    fun isPagingEnabled(): Boolean {
        return pagingEnabled
    }

    override fun loadPage(page: Int) {
        // A null cache means the group is fetched before members; otherwise the cached group is
        // reused without a request.
        val currentGroup = this.currentGroup
        val emitCurrent: Single<Group> = if (currentGroup == null) {
            groupInteractor.getGroup(args.groupId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess { this.currentGroup = it }
        } else {
            Single.just(currentGroup)
        }
        // doAfterTerminate runs after both success and error, so invoke() is called however the
        // request ends.
        addDisposable(emitCurrent.flatMap { newGroup: Group ->
            if (args.keyword.isNotEmpty()) {
                // Page 0 passes a null key, which restarts the search; later pages continue from
                // the last loaded user.
                api.searchGroupMembers(newGroup.id, if (page == 0) null else lastPageKey, args.keyword)
                        .map {
                            // Entries whose user is null are dropped rather than shown.
                            it.groupUsers.mapNotNull { groupUser -> groupUser.user }
                        }
            } else {
                // The plain listing pages by number instead of by key.
                api.getGroupMembers(newGroup.id, page)
                        .map(GetUsersResponse::users)
            }.subscribeOn(Schedulers.io())
        }
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate { invoke() }
                .subscribe(
                        { onMembersLoaded(it, page) },
                        { showErrorDialog(it) })
        )
    }

    private fun onMembersLoaded(users: List<User>, page: Int) {
        val last = users.lastOrNull()
        // The key becomes the id of the last user in this page; an empty page keeps the previous
        // key.
        lastPageKey = last?.id ?: lastPageKey
        // Page 0 replaces the list and later pages append to it: 20 users on page 0 plus 20 on
        // page 1 gives 40 members.
        members = if (page == 0) users else members + users
        updateAdapterItems()
    }

    private fun updateAdapterItems() {
        val group = currentGroup
        val owner = group?.owner
        // The owner and its header appear only when not searching and once the group has loaded.
        // For example, with no keyword, an owner and 3 members, the list holds 6 items: a manager
        // header, the owner, a member header and the 3 members.
        val hasOwner = args.keyword.isEmpty() && owner != null
        getListAdapter().setItems(listOfNotNull(
                CommonHeaderDelegate.CommonHeaderItem.fromResId(R.string.group_manager).takeIf { hasOwner },
                owner.takeIf { hasOwner },
                CommonHeaderDelegate.CommonHeaderItem.fromResId(R.string.group_member).takeIf { members.isNotEmpty() }
        ) + members)
    }

    private fun getUserActionButtonType(user: User): FollowButton.FollowState? {
        // The current user gets no follow button.
        return if (user == account.currentUser) null else FollowButton.FollowState.fromUser(user)
    }

    private fun onItemLongClick(user: User): Boolean {
        val me = account.currentUser ?: return true
        val group = currentGroup ?: return true
        val isMe = me == user
        val myRole = group.getRole(me)
        val userRole = group.getRole(user)
        // The current user and the owner are never targets of any action. A moderator pressing a
        // plain member gets only ban. The owner pressing a plain member gets add moderator and
        // ban, and pressing a moderator gets only remove moderator.
        val canDelete = (myRole.isModerator || myRole.isOwner) && !userRole.isOwner && !isMe && !userRole.isModerator
        val canAdd = myRole.isOwner && !userRole.isOwner && !isMe && !userRole.isModerator
        val canRemove = myRole.isOwner && !userRole.isOwner && !isMe && userRole.isModerator
        val actions = listOfNotNull(
                if (canAdd) ActionType.GROUP_MEMBER_ADD_MODERATOR else null,
                if (canRemove) ActionType.GROUP_MEMBER_REMOVE_MODERATOR else null,
                if (canDelete) ActionType.GROUP_MEMBER_BAN else null)
        // Returns true even when no action applies, so the long press is consumed either way.
        if (actions.isEmpty()) return true
        // Must be set before the sheet opens, because onActionSelected reads it when an action is
        // picked.
        pendingUser = user
        BottomSheetMenuDialog.showInFragment(this, actions)
        return true
    }

    private fun toggleFollow(user: User) {
        val context = requireContext()
        // On success the whole list is redrawn so the follow buttons show the new state.
        addDisposable(profile.toggleFollow(context, user)
                .subscribe({ getListAdapter().notifyDataSetChanged() }, { e ->
                }))
    }

    private fun getListAdapter(): BindingAdapter {
        return adapter
    }

    override val emptyMessage: String get() {
        return getString(R.string.common_empty_description)
    }

    override val emptyIconRes: Int get() {
        return emptyIcon
    }

    override val emptyTitle: String get() {
        return getString(R.string.common_empty_title)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The first load; it also fetches the group, because currentGroup starts out null.
        loadPage(0)
    }

    override fun onActionSelected(actionType: ActionType) {
        when (actionType) {
            ActionType.GROUP_MEMBER_ADD_MODERATOR -> {
                val user = pendingUser
                user?.let { addModerator(it) }
            }
            ActionType.GROUP_MEMBER_REMOVE_MODERATOR -> {
                val user = pendingUser
                user?.let { removeModerator(it) }
            }
            ActionType.GROUP_MEMBER_BAN -> {
                val user = pendingUser
                user?.let { banMember(it) }
            }
            else -> {}
        }
        // Cleared after every selection, including unmatched types, so a later selection cannot
        // act on a stale user.
        pendingUser = null
    }

    private fun clearCurrentGroup() {
        currentGroup = null
    }

    private fun addModerator(user: User) {
        val group = currentGroup ?: return
        addDisposable(groupInteractor.addGroupModerators(group, listOf(user))
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LoadingTransformers.completableLoadingTransformer(progressDialogManager))
                .subscribe({
                    // Dropping the cache makes loadPage fetch the group again, so the updated
                    // roles are used by the next long press.
                    clearCurrentGroup()
                    loadPage(0)
                }, { showErrorDialog(it) })
        )
    }

    private fun removeModerator(user: User) {
        val group = currentGroup ?: return
        addDisposable(groupInteractor.removeGroupModerator(group, user)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LoadingTransformers.completableLoadingTransformer(progressDialogManager))
                .subscribe({
                    clearCurrentGroup()
                    loadPage(0)
                }, { showErrorDialog(it) })
        )
    }

    private fun banMember(user: User) {
        val group = currentGroup ?: return
        // A ban reloads the members but keeps the cached group.
        dialogs.showBanGroupAlert(groupInteractor, group, user) { loadPage(0) }
    }

    /**
     * Read on first use; the `!!` throws if the fragment was created without arguments.
     */
    private val args by unsafeLazy { FragmentArgs.readArgs<Args>(arguments!!) }
    @Parcelize
    class Args(
            val groupId: Long,
            val keyword: String
    ) : Parcelable {}
}
