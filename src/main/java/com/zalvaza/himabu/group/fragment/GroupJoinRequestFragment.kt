/*
 * Shows a paged list of users waiting to join a group and lets the viewer accept or reject each
 * one, then follow or unfollow an accepted user or ban a rejected one. loadPage fetches the group
 * once, caches it, then asks for pending members after lastPageKey. Accept and reject store a
 * per-user flag, and that flag map decides which buttons each row shows. Any change to the map
 * redraws the whole list. Accept, reject and ban dereference the cached group with !!, so a page
 * must have loaded before they run.
 */
package com.zalvaza.himabu.group.fragment

import android.os.Parcelable
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base.fragment.BaseListFragment
import com.zalvaza.himabu.ui.viewholder.FollowButton
import com.zalvaza.himabu.interactor.GroupInteractor
import com.zalvaza.himabu.items.UserActionItemHolder
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.util.getArgs as parcelableArgument
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.BindingAdapter
import jp.bralevio.android.utils.view.lazyNone
import kotlinx.android.parcel.Parcelize
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject
import kotlin.properties.Delegates

class GroupJoinRequestFragment : BaseListFragment() {

    private val groupInteractor: GroupInteractor by inject()

    /**
     * Read on first use, so arguments must already hold an Args parcel by then.
     */
    private val args by lazyNone { arguments!!.parcelableArgument<Args>() }

    // true = request accepted, false = request rejected, absent = not handled yet
    private var userAcceptRejectFlags: Map<User, Boolean> by Delegates.observable(emptyMap<User, Boolean>()) { _, _, _ ->
        adapter.notifyDataSetChanged()
    }

    /**
     * The row shows accept/reject buttons only while its user has no flag. After that, the action
     * button described by getUserActionButtonType takes their place.
     */
    private val listAdapter: BindingAdapter = BindingAdapter {
        UserActionItemHolder(
            account = get(),
            schoolSystem = get(),
            isAcceptRejectVisible = { userAcceptRejectFlags[it] == null },
            getActionButtonType = ::getUserActionButtonType,
            onItemClick = { navigator.openUserProfile(it) },
            onActionClick = ::onActionClick,
            onAcceptClick = ::accept,
            onRejectClick = ::reject
        )
    }

    override val emptyIconRes: Int = R.drawable.ic_group

    override val emptyTitle: String
        get() = getString(R.string.common_empty_title)
    override val emptyMessage: String
        get() = getString(R.string.common_empty_description)
    override val adapter: BindingAdapter
        get() = listAdapter

    private var group: Group? = null

    /**
     * Page 0 replaces the list and clears all flags, while any other page appends to the current
     * items.
     */
    override fun loadPage(page: Int) {
        val currentGroup = group
        // Only the first load fetches the group. It is stored on the main thread so that later
        // pages can reuse it through Single.just.
        val groupSingle = if (currentGroup == null) {
            groupInteractor.getGroup(args.groupId)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess {
                    this.group = it
                }
        } else {
            Single.just(currentGroup)
        }
        groupSingle
            .flatMap { group ->
                api.getPendingGroupMembers(group.id, lastPageKey)
                    .subscribeOn(Schedulers.io())
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { invoke() }
            .subscribe(
                {
                    val userList = it.users
                    // The next page key is the id of the last user in this page; an empty page
                    // keeps the previous key.
                    lastPageKey = userList.lastOrNull()?.id ?: lastPageKey
                    // A refresh clears every flag, so rows that were already handled show
                    // accept/reject buttons again.
                    if (page == 0) userAcceptRejectFlags = emptyMap()
                    // For example, if page 0 returns 20 users the list holds those 20, and if page
                    // 1 then returns 20 more the list grows to 40.
                    listAdapter.setItems(if (page == 0) userList else listAdapter.items + userList)
                },
                {
                })
            .addToDisposables()
    }

    private fun onActionClick(user: User) {
        if (debouncer.isThrottled()) {
            return
        }
        val userAlreadyRejected = userAcceptRejectFlags[user]

        // A rejected user (false) gets banned and an accepted user (true) gets a follow toggle. An
        // unhandled user (null) does nothing, and its row shows no action button anyway.
        when (userAlreadyRejected) {
            false -> {
                banUser(user)
            }
            true -> {
                unbanUser(user)
            }
            null -> {
                return
            }
        }
    }

    /**
     * Returns null while the user is unhandled. An accepted user gets a follow state derived from
     * the user, and a rejected user gets Block.
     */
    private fun getUserActionButtonType(user: User): FollowButton.FollowState? {
        val rejected = this.userAcceptRejectFlags[user] ?: return null
        if (rejected) {
            return FollowButton.FollowState.fromUser(user)
        }
        return FollowButton.FollowState.Block
    }

    private fun reject(user: User) {
        // The flag is set before the request, so the row switches at once. A failed decline leaves
        // the flag in place.
        userAcceptRejectFlags = userAcceptRejectFlags + (user to false)
        val group = this.group!!
        api.declineUserRequestGroup(group.id, user.id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ }, { })
            .addToDisposables()
    }

    private fun accept(user: User) {
        // The flag is set optimistically. If the request fails it is removed, which brings the
        // accept/reject buttons back.
        userAcceptRejectFlags = userAcceptRejectFlags + (user to true)
        val group = this.group!!
        api.acceptUserRequestGroup(group.id, user.id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ }, { userAcceptRejectFlags = userAcceptRejectFlags - user })
            .addToDisposables()
    }

    private fun unbanUser(user: User) {
        // On success the rows are redrawn so the follow button picks up the changed user state.
        // Errors are ignored.
        profile.toggleFollow(requireContext(), user)
            .subscribe(
                {
                    listAdapter.notifyDataSetChanged()
                },
                {

                }
            )
            .addToDisposables()
    }

    private fun banUser(user: User) {
        val group = this.group!!
        // Banning leaves the flag as it is, and only a redraw follows success.
        api.banUserFromGroup(group.id, user.id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    listAdapter.notifyDataSetChanged()
                },
                {
                }
            )
            .addToDisposables()
    }

    /**
     * Hands each subscription to the base class through addDisposable.
     */
    private fun Disposable.addToDisposables() = addDisposable(this)

    /**
     * Passes the group id in the fragment arguments, which are read lazily through args.
     */
    @Parcelize
    class Args(val groupId: Long) : Parcelable
}
