/*
 * Follows, unfollows or blocks a user by calling the account repository on the io scheduler, after
 * a confirmation dialog where one applies. Once the repository call completes, the local User is
 * updated on the main thread. toggleFollow decides once, from the user's current flags, whether
 * this is a follow or an undo. That same flag chooses the dialog, the repository argument and the
 * local update. updateFollowState changes the User's follow fields and follower count, and it runs
 * only after setFollowing completes.
 */
package com.zalvaza.himabu.school

import android.content.Context
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.api.error.ErrorAction
import com.zalvaza.himabu.base.ErrorHandler
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.util.ProgressDialogManager
import com.zalvaza.himabu.util.SoundPlayer
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.RxAlertDialog

class FollowUseCase(
    private val userInteractor: AccountRepository,
    private val effectSoundsManager: SoundPlayer,
) {
    fun toggleFollow(
        context: Context,
        user: User,
        withSound: Boolean = false,
    ): Completable {
        // The call is a follow only when the user is neither followed nor pending. For example,
        // following=false with followPending=true gives false, so the call cancels the pending
        // request.
        val follow = !user.following && !user.followPending
        val errorAction = if (follow) ErrorAction.Follow else ErrorAction.Unfollow
        // These strings are read only on the undo path, and a pending request gets its own cancel
        // wording.
        val confirmTitle = if (user.followPending) R.string.follow_pending_cancel else R.string.follow_cancel
        val confirmMessage = if (user.followPending) R.string.follow_pending_cancel_ok else R.string.follow_cancel_ok

        // The sound plays as soon as toggleFollow is called, before any subscription, and only for
        // a follow.
        if (follow && withSound) {
            effectSoundsManager.play(SoundPlayer.SoundEffect.Follow)
        }

        // Unfollowing or cancelling a pending request asks for confirmation first
        val confirmed =
            if (follow) {
                Maybe.just(true)
            } else {
                // A negative answer becomes false, and filter drops it, so the Maybe completes
                // empty and setFollowing is never called.
                RxAlertDialog(
                    context,
                    titleRes = confirmTitle,
                    messageRes = 0,
                    positiveRes = confirmMessage,
                    negativeRes = R.string.common_cancel,
                ).toSingle().filter { it }
            }

        return confirmed
            .observeOn(Schedulers.io())
            .flatMapCompletable {
                // updateFollowState runs on the main thread and only if setFollowing completes, so
                // a failed call leaves the User unchanged.
                userInteractor.setFollowing(user.id, follow)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete { updateFollowState(user, follow) }
            }.observeOn(AndroidSchedulers.mainThread())
            .doOnError { throwable ->
                (context as? ErrorHandler)?.showErrorDialog(throwable, errorAction)
            }
    }

    /**
     * The progress message appears only after a yes. doFinally runs on completion, error, disposal
     * or a declined dialog, so dismissDialog is also called when nothing was shown.
     */
    fun blockUser(
        context: Context,
        progressDialogManager: ProgressDialogManager,
        user: User,
    ): Completable =
        RxAlertDialog(
            context = context,
            title = null,
            message = context.getString(R.string.common_block_alert_message, user.nickname),
            positiveText = context.getString(R.string.common_yes),
            negativeText = context.getString(R.string.common_no),
        ).toSingle()
            .filter { it }
            .doOnSuccess {
                progressDialogManager.showMessageRes(R.string.common_loading)
            }.observeOn(Schedulers.io())
            .flatMapCompletable {
                userInteractor.blockUser(user.id)
            }.observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                progressDialogManager.dismissDialog()
            }

    /**
     * On a follow, a private user becomes pending and the count is unchanged, while a public user
     * with 10 followers becomes followed with 11. On an undo, a private pending request only
     * clears followPending, and any other undo clears following and decrements the count.
     */
    private fun updateFollowState(
        user: User,
        follow: Boolean,
    ) {
        if (follow) {
            if (user.isPrivate) {
                user.followPending = true
            } else {
                user.following = true
                user.followersCount++
            }
        } else if (user.isPrivate && user.followPending) {
            user.followPending = false
        } else {
            user.following = false
            user.followersCount--
        }
    }
}
