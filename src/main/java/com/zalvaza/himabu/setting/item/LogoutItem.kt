/*
 * Settings row that logs the user out after an OK or cancel confirmation. The OK button shows a
 * loading progress dialog, starts account.logout with reason USER_LOGOUT, and observes the result
 * on the main thread. doFinally closes the progress dialog on success or error. A successful
 * logout records an analytics event, and errors are dropped by NoopErrorHandler.
 */
package com.zalvaza.himabu.setting.item

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.util.ProgressDialogManager
import com.zalvaza.himabu.setting.item.base.SettingItem2
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

/**
 * ログアウトアイテム
 */
class LogoutItem(title: Int, image: Int) : SettingItem2(title, image) {

    override fun onClick(context: Context) {
        AlertDialog.Builder(context)
                .setTitle(R.string.account_logout_alert)
                .setNegativeButton(R.string.common_cancel, null)
                .setPositiveButton(R.string.common_ok, DialogInterface.OnClickListener { _, _ ->
                    // ProgressDialogを表示
                    val progressManager = ProgressDialogManager(context)
                    progressManager.showMessageRes(R.string.common_loading)
                    // No subscribeOn is applied, so the logout runs on whatever thread
                    // account.logout itself uses.
                    account
                            .logout(AccountManager.LogoutReason.USER_LOGOUT)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally(LogoutProgressAction(progressManager))
                            .subscribe(Action { analytics.trackEvent("account_logout") }, NoopErrorHandler)
                }).show()
    }

    private class LogoutProgressAction(private val progressManager: ProgressDialogManager) : Action {
        override fun run() {
            progressManager.dismissDialog()
        }
    }

    /**
     * On failure no message appears and no analytics event is sent, though the progress dialog
     * still closes.
     */
    private object NoopErrorHandler : Consumer<Throwable> {
        override fun accept(e: Throwable) {}
    }
}
