/*
 * Shows a paged list of a group's banned members, each row with an unban button. loadPage fetches
 * users into one shared adapter, and each row's action calls unban. unban asks for confirmation,
 * sends the request, then reloads from page 0. Both requests take their id from the lazily read
 * Args.
 */
package com.zalvaza.himabu.group.bannedmember

import android.os.Parcelable
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base.fragment.BaseListFragment
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.items.UserActionItemHolder
import com.zalvaza.himabu.ui.viewholder.FollowButton
import com.zalvaza.himabu.util.getArgs as parcelable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.BindingAdapter
import jp.bralevio.android.utils.view.RxAlertDialog
import jp.bralevio.android.utils.view.lazyNone as fastLazy
import kotlinx.android.parcel.Parcelize
import org.koin.android.ext.android.get

class GroupBannedMembersFragment : BaseListFragment() {

    /**
     * The arguments are read on first use; the !! throws if the fragment was created without
     * arguments.
     */
    private val args by fastLazy { arguments!!.parcelable<Args>() }

    /**
     * Every row gets its two dependencies from Koin and always shows the banned-member button
     * state.
     */
    private val listAdapter: BindingAdapter = BindingAdapter {
        UserActionItemHolder(
            get(),
            get(),
            getActionButtonType = { FollowButton.FollowState.GroupMemberBanned },
            onActionClick = ::unban
        )
    }

    override val emptyTitle get() = getString(R.string.group_banned_member_empty_title)

    override val emptyMessage get() = getString(R.string.group_banned_member_empty_message)

    /**
     * The same adapter instance is returned on every access, which lets later pages append to
     * earlier ones.
     */
    override val adapter: BindingAdapter get() = listAdapter

    /**
     * Page 0 replaces the list and later pages append, e.g. 20 items plus a 20-item page 1 gives
     * 40. Errors are shown, and refreshing stops either way.
     */
    override fun loadPage(page: Int) {
        addDisposable(
            api.getBannedGroupMembers(args.userId, page)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .map { it.users }
                .doOnTerminate { invoke() }
                .subscribe({ users ->
                    listAdapter.setItems(
                        if (page == 0) users else listAdapter.items + users
                    )
                }, { showErrorDialog(it) })
        )
    }

    /**
     * Cancelling sends nothing; an unban failure is shown and nothing reloads.
     */
    private fun unban(user: User) {
        // requireContext throws if the fragment is no longer attached when a row's action fires.
        val context = requireContext()
        addDisposable(
            RxAlertDialog(
                context,
                R.string.group_banned_member_alert_unban_title,
                R.string.group_banned_member_alert_unban_message,
                R.string.group_banned_member_alert_unban_positive_button,
                R.string.common_cancel
            ).toSingle()
            .filter { it }
            // the dialog stays on the main thread; only the request after confirmation moves to io
            .observeOn(Schedulers.io())
            .flatMapCompletable { api.unbanUserFromGroup(args.userId, user.id) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ loadPage(0) }, { showErrorDialog(it) })
        )
    }

    /**
     * Carries one id, which is passed as the first argument to both the fetch and the unban
     * requests.
     */
    @Parcelize
    class Args(val userId: Long) : Parcelable
}
