/*
 * Shows pending follow requests as a paged list and lets the user accept or reject each one.
 * Accept and reject record a per-user flag in userAcceptRejectFlags before calling the API, and
 * each reassignment of that map redraws the list. The item holder reads the map to choose between
 * accept/reject controls and a follow-state button. onActionClick uses the same flag to pick
 * between toggling follow and blocking.
 */
package com.zalvaza.himabu.follow.fragment

import android.os.Bundle
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base.fragment.BaseListFragment
import com.zalvaza.himabu.items.UserActionItemHolder
import com.zalvaza.himabu.ui.viewholder.FollowButton
import com.zalvaza.himabu.model.realm.User
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.BindingAdapter
import kotlin.properties.Delegates
import org.koin.android.ext.android.get

class FollowRequestFragment : BaseListFragment() {
    private val emptyImageResId = R.drawable.img_empty_request

    override val adapter = BindingAdapter {
        UserActionItemHolder(get(),
                             get(),
                             { userAcceptRejectFlags[it] == null },
                             { getUserActionButtonType(it) },
                             { navigator.openUserProfile(it) },
                             onActionClick = { onActionClick(it) },
                             onAcceptClick = { accept(it) },
                             onRejectClick = { reject(it) })
    }

    /**
     * Keyed by User: true means accepted, false means rejected, and absent means undecided. Always
     * reassign it with a new map, as plus does, because only assignment fires the observer that
     * calls notifyDataSetChanged.
     */
    private var userAcceptRejectFlags: Map<User, Boolean> by Delegates.observable(emptyMap()) { _, _, _ ->
        adapter.notifyDataSetChanged()
    }

    /**
     * For example, after accept(u) the flag is true, so the row gets FollowState.fromUser(u);
     * after reject(u) it is false, so the row shows Block.
     */
    private fun getUserActionButtonType(user: User) : FollowButton.FollowState? {
        val acceptReject = userAcceptRejectFlags[user]

        return when {
            acceptReject == null -> null
            acceptReject -> FollowButton.FollowState.fromUser(user)
            else -> FollowButton.FollowState.Block
        }
    }

    private fun onActionClick(user: User) {
        // Returns early while the debouncer reports throttling, so rapid repeat taps start no
        // second request.
        if (debouncer.isThrottled()) {
            return
        }
        val acceptReject = userAcceptRejectFlags[user]

        // Undecided users have a null flag, match neither branch, and nothing happens.
        when {
            acceptReject == true -> confirmAcceptUser(user)
            acceptReject == false -> confirmRejectUser(user)
        }
    }

    override val emptyIconRes get() = emptyImageResId

    override val emptyTitle get() = getString(R.string.follow_request_empty_title)

    override fun loadPage(fromTimestamp: Int) {
        // The request is keyed by lastPageKey, and fromTimestamp only decides whether the result
        // replaces or extends the list. Work runs on the io scheduler and results arrive on the
        // main thread.
        addDisposable(api.getUserFollowRequest(lastPageKey)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doAfterTerminate { invoke() }
                .subscribe({
                               val users = it.users
                               // A null lastTimestamp keeps the previous key.
                               lastPageKey = it.lastTimestamp ?: lastPageKey

                               if (fromTimestamp == 0) {
                                   // A first-page load also clears every recorded decision, so
                                   // reloaded rows offer accept and reject again.
                                   userAcceptRejectFlags = emptyMap()
                               }
                               var userList = adapter.items
                               if (fromTimestamp == 0) {
                                   userList = users
                               } else {
                                   userList += users
                               }
                               adapter.setItems(userList)
                           },
                           RetrieverFetchFailureIgnorer))
    }

    private fun accept(user: User) {
        // The flag is set before the request so the row changes at once. If the request fails, the
        // flag stays set because the error is discarded.
        userAcceptRejectFlags = userAcceptRejectFlags.plus(user to true)

        addDisposable(
                api.takeActionFollowRequest(user.id, "accept")
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe({
                                       analytics.trackEvent("user_follow_request_accepted")
                                   },
                                   AcceptFailureIgnorer)
        )
    }

    /**
     * Supplying an error consumer stops RxJava from routing the error to its global handler; this
     * one discards it.
     */
    private object AcceptFailureIgnorer : Consumer<Throwable> {
        override fun accept(err: Throwable?) {
        }
    }

    private fun reject(user: User) {
        userAcceptRejectFlags = userAcceptRejectFlags.plus(user to false)

        addDisposable(api.takeActionFollowRequest(user.id, "reject")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                               analytics.trackEvent("user_follow_request_denied")
                           },
                           RejectFailureIgnorer))
    }

    private object RejectFailureIgnorer : Consumer<Throwable> {
        override fun accept(err: Throwable?) {
        }
    }

    /**
     * For accepted rows, this toggles follow for the user and redraws the list when that
     * completes.
     */
    private fun confirmAcceptUser(user: User) {
        addDisposable(
                profile.toggleFollow(requireContext(), user)
                        .subscribe({ adapter.notifyDataSetChanged() },
                                   BlockFailureIgnorer)
        )
    }

    /**
     * For rejected rows, this blocks the user. On success it reloads the list through
     * refreshData(false); on failure it shows an error dialog.
     */
    private fun confirmRejectUser(user: User) {
        addDisposable(
                profile.blockUser(requireContext(), progressDialogManager, user)
                        .subscribe({ refreshData(false) },
                                   { showErrorDialog(it) })
        )
    }

    private object BlockFailureIgnorer : Consumer<Throwable> {
        override fun accept(err: Throwable?) {
        }
    }

    /**
     * Discards page-load errors, so the list keeps its current items.
     */
    private object RetrieverFetchFailureIgnorer : Consumer<Throwable> {
        override fun accept(err: Throwable?) {
        }
    }

    companion object {
        /**
         * Gives the fragment an empty arguments Bundle.
         */
        fun newInstance() : FollowRequestFragment {
            return FollowRequestFragment().apply {
                arguments = Bundle()
            }
        }
    }
}
