/*
 * Builds a header that asks the signed-in user to confirm their email and lets them request
 * another confirmation mail. createView returns null unless the current user has a non-empty email
 * that is not confirmed; otherwise it inflates the header and wires its button to
 * ResendEmailClickListener. A click shows a progress dialog and calls api.resendConfirmEmail, and
 * doFinally closes the progress dialog when the call ends. On success it shows a sent message, and
 * on an AccessForbidden server error it shows a second message naming the email. Other errors go
 * to the ErrorHandler.
 */
package com.zalvaza.himabu.setting.item

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.api.HimabuApi
import com.zalvaza.himabu.api.error.ServerError
import com.zalvaza.himabu.base.ErrorHandler
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.setting.item.base.AccountAwareView
import com.zalvaza.himabu.util.ProgressDialogManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * メール認証が未設定のヘッダー
 */
class EmailConfirmHeaderItem : AccountAwareView(), KoinComponent {
    /**
     * Resolved lazily through Koin, on the first resend click.
     */
    private val api: HimabuApi by inject()

    override fun createView(context: Context, group: ViewGroup?): View? {
        // The cast runs before the user check, so a non-ErrorHandler context throws even when the
        // header would be hidden.
        val errorHandler = context as ErrorHandler
        // ユーザ設定なし、メールなし、またはメール認証済みの場合
        val user = account.currentUser
        // emailConfirmed is compared with true, so a null value counts as unconfirmed and the
        // header is shown.
        if (user == null || TextUtils.isEmpty(user.email) || user.emailConfirmed == true) {
            return null
        }
        val view = LayoutInflater.from(context).inflate(R.layout.item_setting_email_header, group, false)
        // メール再送信ボタンを設定
        view.findViewById<View>(R.id.button).setOnClickListener(ResendEmailClickListener(context, user, errorHandler))
        return view
    }

    // 再送信
    private inner class ResendEmailClickListener(private val context: Context, private val user: User, private val errorHandler: ErrorHandler) : View.OnClickListener {

        /**
         * Each click creates its own ProgressDialogManager and request, so each dismiss action
         * closes the dialog opened by the same click.
         */
        override fun onClick(v: View) {
            // ProgressDialogを表示
            val progressManager = ProgressDialogManager(this.context)
            progressManager.showMessageRes(R.string.common_sending)
            // APIコール
            val d = api.resendConfirmEmail()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .doFinally(DismissProgressAction(progressManager)).subscribe(ResendSuccessAction(this), ResendErrorHandler(this))
            // subscribeOn still moves the call to the IO scheduler even though it comes after
            // observeOn, because its place in the chain does not matter. Registering with the
            // ErrorHandler lets it dispose of the request, and doFinally also runs on disposal.
            errorHandler.addDisposable(d)
        }

        /**
         * Runs after success, error or disposal, so the progress dialog closes however the request
         * ends.
         */
        private inner class DismissProgressAction(private val progressManager: ProgressDialogManager) : Action {
            override fun run() {
                progressManager.dismissDialog()
            }
        }

        /**
         * Inserts the user's email into the sent message, and a null email becomes an empty
         * string. The context is cast to ErrorHandler only to call its getString; createView's own
         * cast has already required that type.
         */
        private inner class ResendSuccessAction(private val listener: ResendEmailClickListener) : Action {
            override fun run() {
                AlertDialog.Builder(listener.context)
                        .setMessage((listener.context as ErrorHandler).getString(R.string.email_confirm_sent, listener.user.email.orEmpty()))
                        .setPositiveButton(R.string.common_got_it, null).show()
            }
        }

        private inner class ResendErrorHandler(private val listener: ResendEmailClickListener) : Consumer<Throwable> {
            override fun accept(e: Throwable) {
                // An AccessForbidden response is not shown as an error: the user gets an
                // informational message with their email instead of the generic error dialog.
                if (ServerError.getErrorType(e) === ServerError.AccessForbidden) {
                    AlertDialog.Builder(listener.context)
                            .setMessage((listener.context as ErrorHandler).getString(R.string.email_confirm_check, listener.user.email.orEmpty()))
                            .setPositiveButton(R.string.common_got_it, null).show()
                } else {
                    listener.errorHandler.showErrorDialog(e)
                }
            }
        }
    }
}
