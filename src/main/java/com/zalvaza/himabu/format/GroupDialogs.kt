/*
 * Shows the alert dialogs used around groups, age and phone checks, and VIP features. Every method
 * first returns early when the shared Throttle reports throttled, so all seven methods draw on one
 * throttle rather than one each. RxAlertDialog alerts are turned into Singles, and each
 * subscription is handed to the ErrorHandler through addDisposable so that handler owns its
 * disposal. Confirm-and-act alerts filter the boolean result down to true, so cancelling runs
 * nothing. SimpleAlertDialog alerts are shown directly and create no disposable.
 */
package com.zalvaza.himabu.format

import android.content.Context
import app.qr.util.Throttle
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.api.error.ErrorAction
import com.zalvaza.himabu.base.ErrorHandler
import com.zalvaza.himabu.common.dialog.SimpleAlertDialog
import com.zalvaza.himabu.interactor.GroupInteractor
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.navigation.Navigator
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import jp.bralevio.android.utils.view.RxAlertDialog

class GroupDialogs(
    private val context: Context,
    private val view: ErrorHandler
) {

    /**
     * One instance shared by every show method in this class.
     */
    private val throttle = Throttle()

    fun showVerifyPhoneAlert(goPhoneNumberCheck: () -> Unit) {
        if (throttle.isThrottled()) return
        // filter turns the Single into a Maybe that completes empty on cancel, so
        // goPhoneNumberCheck runs only when the positive button is chosen.
        val disposable = RxAlertDialog(
            context,
            R.string.review_alert_not_allowed_title,
            R.string.review_alert_must_verify_phone_number_description,
            R.string.review_alert_verify_phone_number_button,
            R.string.common_cancel
        ).toSingle()
            .filter { it }
            .subscribe { goPhoneNumberCheck() }
        view.addDisposable(disposable)
    }

    fun showIdCardVerifiedAlert() {
        if (throttle.isThrottled()) return
        // Both subscribe handlers are empty, so the dialog result and any error are ignored.
        val disposable = RxAlertDialog(
            context,
            R.string.profile_id_card_check_verified_alert_title,
            R.string.profile_id_card_check_verified_alert_message,
            R.string.common_ok,
            0
        ).toSingle().subscribe({}, {})
        view.addDisposable(disposable)
    }

    fun showBanGroupAlert(interactor: GroupInteractor, group: Group, user: User, doOnSuccess: () -> Unit) {
        if (throttle.isThrottled()) return
        // On confirm, the ban Completable is chained with andThen(Maybe.just(true)) so its
        // completion becomes an emission that reaches the success handler; on cancel the Maybe
        // completes empty and neither handler runs.
        val disposable = RxAlertDialog(
            context,
            messageRes = R.string.group_alert_ban,
            positiveRes = R.string.group_alert_button_ban,
            negativeRes = R.string.common_cancel
        ).toSingle()
            .filter { it }
            .flatMap { interactor.banUserFromGroup(group, user).andThen(Maybe.just(true)) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    doOnSuccess.invoke()
                }, { error ->
                    view.showErrorDialog(error, ErrorAction.BanFromGroup)
                }
            )
        view.addDisposable(disposable)
    }

    fun showGenerationGapAlert() {
        if (throttle.isThrottled()) return
        SimpleAlertDialog(
            context,
            R.string.review_alert_generation_gap_title,
            R.string.review_alert_generation_gap_description,
            R.drawable.ic_kawaii_15,
            R.string.common_ok
        ).show()
    }

    fun showFollowAllAlert() {
        if (throttle.isThrottled()) return
        // Both subscribe handlers are empty, so the dialog result and any error are ignored.
        val disposable = RxAlertDialog(
            context,
            R.string.search_tab_recommended_follow_all_alert_title,
            R.string.search_tab_recommended_follow_all_alert_message,
            R.string.common_ok,
            0
        ).toSingle().subscribe({}, {})
        view.addDisposable(disposable)
    }

    fun showVipAlert(messageId: Int, navigator: Navigator) {
        if (throttle.isThrottled()) return
        // messageId supplies the body text, so one VIP dialog serves several features; the first
        // button opens the VIP screen through the navigator.
        SimpleAlertDialog(
            context,
            R.string.vip_alert_feature_title,
            messageId,
            R.drawable.ic_kawaii_02,
            R.string.vip_become_vip,
            bottomActionButtonText = R.string.common_not_now,
            firstButtonBackground = R.color.button_bg_yellow,
            firstButtonTextColor = R.color.text_brown_on_yellow,
            onFirstActionButtonClick = {
                navigator.openVip()
                true
            }
        ).show()
    }

    fun showVerifyAgeAlert(goIdCardCheck: () -> Unit) {
        if (throttle.isThrottled()) return
        // Only a positive result passes the filter, so goIdCardCheck runs solely when the user
        // confirms.
        val disposable = RxAlertDialog(
            context,
            R.string.review_alert_not_allowed_title,
            R.string.review_alert_must_verify_age_description,
            R.string.review_alert_verify_age_button,
            R.string.common_cancel
        ).toSingle()
            .filter { it }
            .subscribe { goIdCardCheck() }
        view.addDisposable(disposable)
    }
}
