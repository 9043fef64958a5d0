/*
 * Decides which ID card check screen to open for the signed-in user. A user who already has a
 * birth date goes straight to the success screen. Otherwise the server's check request status is
 * fetched on an IO thread and mapped to the guide, or to the checking, failed or success status
 * screen. The status and submit time saved in preferences drive the checking and recheck-window
 * properties, and guide results are matched by isGuideResult.
 */
package com.zalvaza.himabu.idcardcheck

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.imageloader.ignoreResult
import app.qr.util.TimeUtils
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.api.response.IdCardCheckRequestStatus
import com.zalvaza.himabu.base.ErrorHandler
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.navigation.RequestCode
import com.zalvaza.himabu.util.ProgressDialogManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class IdCardCheckManager(
    private val prefs: AppPreferences,
    private val account: AccountManager,
    private val userInteractor: AccountRepository
) {
    /**
     * Parsed again on every read from the status value saved in preferences, so it always reflects
     * what was last stored there.
     */
    private val checkStatus: IdCardCheckRequestStatus
        get() = IdCardCheckRequestStatus.fromValue(prefs.idCardCheckStatus)

    // True once at least one whole day has passed since the stored submit time
    val isRecheckWindowPassed: Boolean
        get() = TimeUnit.MILLISECONDS.toDays(TimeUtils.currentMillis() - prefs.lastIdCardCheckSubmitTime) > 0L

    /**
     * CHECKING and ALREADY_CHECKING both count as under review; every other status, NONE and
     * FAILED included, does not.
     */
    val isChecking: Boolean
        get() {
            return when (checkStatus) {
                IdCardCheckRequestStatus.CHECKING -> true
                IdCardCheckRequestStatus.ALREADY_CHECKING -> true
                else -> false
            }
        }

    /**
     * True when the current user has no birth date, which includes no user being signed in, and no
     * locally stored check is in progress.
     */
    val needsIdCardCheck: Boolean
        get() = account.currentUser?.birthDate == null && !isChecking

    fun openGuide(activity: Activity) {
        return activity.startActivityForResult(
            Intent(activity, IdCardCheckGuideActivity::class.java),
            RequestCode.ID_CARD_CHECK_GUIDE.code
        )
    }

    fun checkIdCard(activity: Activity) {
        val currentUser = account.currentUser
        // A stored birth date is treated as a completed check, so the request lookup is skipped.
        if (currentUser != null && currentUser.birthDate != null) {
            openStatus(activity, IdCardCheckStatusActivity.Mode.Success)
            return
        }
        // The dialog is dismissed in doFinally, so it closes on success and on error alike.
        val loading = ProgressDialogManager(activity)
        loading.showMessageRes(R.string.common_loading)
        // Errors from this request, and from the user refresh below, show a dialog only if the
        // activity implements ErrorHandler; otherwise they are dropped.
        userInteractor
            .getIdCardCheckRequest()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doFinally { loading.dismissDialog() }
            .subscribe({
                when (it.status()) {
                    IdCardCheckRequestStatus.NONE,
                    IdCardCheckRequestStatus.PENDING -> openGuide(activity)
                    IdCardCheckRequestStatus.CHECKING,
                    IdCardCheckRequestStatus.ALREADY_CHECKING -> openStatus(activity, IdCardCheckStatusActivity.Mode.Checking)
                    IdCardCheckRequestStatus.FAILED,
                    IdCardCheckRequestStatus.ERROR -> openStatus(activity, IdCardCheckStatusActivity.Mode.Failed)
                    // The success screen shows the birth date, which the signed-in user only has
                    // once refreshed from the server.
                    IdCardCheckRequestStatus.SUCCESS,
                    IdCardCheckRequestStatus.ALREADY_SUCCESS -> userInteractor.refreshUser()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe({ openStatus(activity, IdCardCheckStatusActivity.Mode.Success) },
                            { (activity as? ErrorHandler)?.showErrorDialog(it) })
                        .ignoreResult()
                }
            }, {
                (activity as? ErrorHandler)?.showErrorDialog(it)
            })
            .ignoreResult()
    }

    private fun openStatus(context: Context, mode: IdCardCheckStatusActivity.Mode) {
        return IdCardCheckStatusActivity.start(context, mode)
    }

    /**
     * True only for a result from the guide's request code that finished with RESULT_OK; the
     * status screen uses it to close itself after the guide.
     */
    fun isGuideResult(requestCode: Int, resultCode: Int): Boolean {
        return requestCode == RequestCode.ID_CARD_CHECK_GUIDE.code && resultCode == Activity.RESULT_OK
    }
}
