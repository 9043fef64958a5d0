/*
 * Shows the account settings screen. Its rows either open AccountInputActivity in a mode picked
 * from the current user, or ask for confirmation before connecting or disconnecting Twitter or
 * LINE. The status labels are read again from account.currentUser on every resume and after each
 * SNS connect callback. Disconnection goes through the injected AccountRepository on the io
 * scheduler. On success the screen finishes; on failure an error dialog is shown.
 */
package com.zalvaza.himabu.account.activity

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base.ErrorHandler
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.linesdk.switchmap.SnsLoginActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.RxAlertDialog
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import org.koin.android.ext.android.inject

class AccountEditActivity : SnsLoginActivity() {
    /**
     * Injected lazily through Koin and used only by disconnectSns.
     */
    private val userInteractor by inject<AccountRepository>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_account_edit)
        setTitle(R.string.setting_title_account_info_update)

        findViewById<TextView>(R.id.idLabel).text = getString(R.string.common_himabu_id)

        findViewById<LinearLayout>(R.id.mailButton).setOnClickAction {
            // A user with a non-empty email edits it (MODE_MAIL_EDIT, 3). A null user, a null
            // email or an empty email falls back to MODE_ID_NEW (1).
            val mode = if (account.currentUser?.email?.isNotEmpty() == true) {
                AccountInputActivity.MODE_MAIL_EDIT
            } else {
                AccountInputActivity.MODE_ID_NEW
            }

            navigator.openAccountInput(mode)
        }

        findViewById<LinearLayout>(R.id.twitterButton).setOnThrottledClickListener {
            // Twitter counts as connected only when twitterId is non-empty. The same flag picks
            // the message and the positive label, and goes to applyTwitterConnection, so
            // "disconnect" runs when connected and "connect" runs otherwise. The negative button
            // has a null listener, so it only dismisses the dialog.
            val connected = account.currentUser?.twitterId?.isNotEmpty() == true
            val messageId = if (connected) {
                R.string.account_twitter_connect_message_cancel
            } else {
                R.string.account_twitter_connect_message
            }
            AlertDialog.Builder(this@AccountEditActivity)
                    .setMessage(messageId)
                    .setNegativeButton(R.string.common_cancel, null)
                    .setPositiveButton(if (connected) R.string.common_disconnect else R.string.common_connect) { _, _ ->
                        applyTwitterConnection(connected)
                    }
                    .show()
        }

        findViewById<LinearLayout>(R.id.lineButton).setOnThrottledClickListener {
            // LINE uses a boolean flag instead of an id, and a null user counts as not connected.
            val connected = account.currentUser?.lineConnected == true
            val messageId =
                if (connected) R.string.account_line_connect_message_cancel else R.string.account_line_connect_message
            AlertDialog.Builder(this@AccountEditActivity)
                    .setMessage(messageId)
                    .setNegativeButton(R.string.common_cancel, null)
                    .setPositiveButton(if (connected) R.string.common_disconnect else R.string.common_connect) { _, _ ->
                        applyLineConnection(connected)
                    }
                    .show()
        }
        findViewById<LinearLayout>(R.id.idButton).setOnClickAction {
            navigator.openAccountInput(AccountInputActivity.MODE_ID_EDIT)
        }

        findViewById<LinearLayout>(R.id.passwordButton).setOnClickAction {
            val email = account.currentUser?.email
            // Changing the password needs an email. Without one, only a single-button notice is
            // shown.
            if (email?.isNotEmpty() == true) {
                navigator.openAccountInput(AccountInputActivity.MODE_PASSWORD_EDIT)
            } else {
                // Both the result and any error of this Single are ignored, and the subscription
                // is not passed to addDisposable.
                RxAlertDialog(
                    this@AccountEditActivity,
                    0,
                    R.string.alert_no_email,
                    R.string.common_got_it,
                    0
                )
                    .toSingle()
                    .subscribe({}, {})
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so changes made in AccountInputActivity show up on return.
        updateUser()
    }

    private fun updateUser() {
        val user = account.currentUser

        // Each status label shows either the "connected" text or the "connect" prompt.
        fun getCommonMsg(isConnected: Boolean) = getString(
                if (isConnected) R.string.common_connected else R.string.common_connect
        )

        findViewById<TextView>(R.id.twitterStatusTextView).text = getCommonMsg(user?.twitterId?.isNotEmpty() == true)
        findViewById<TextView>(R.id.lineStatusTextView).text = getCommonMsg(user?.lineConnected == true)

        // A null user leaves the id label empty.
        findViewById<TextView>(R.id.idTextView).text = user?.username
    }

    /**
     * Callbacks from SnsLoginActivity after a connect finishes. Only the labels are refreshed and
     * the screen stays open, unlike after a disconnect.
     */
    override fun onTwitterConnected() {
        updateUser()
    }

    override fun onLineConnected() {
        updateUser()
    }

    private fun applyTwitterConnection(isConnected: Boolean) {
        if (isConnected) {
            disconnectSns("twitter")
        } else {
            twitterConnect()
        }
    }

    private fun applyLineConnection(isConnected: Boolean) {
        if (isConnected) {
            disconnectSns("line")
        } else {
            lineConnect()
        }
    }

    /**
     * The provider string ("twitter" or "line") is passed to the repository as is. subscribeOn
     * moves the call to the io scheduler, and observeOn delivers the outcome on the main thread
     * whatever their order in the chain. The subscription is handed to addDisposable.
     */
    private fun disconnectSns(provider: String) {
        userInteractor.disconnectSnsAccount(provider)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                finish()
            }, {
                showErrorDialog(it)
            }).let { addDisposable(it) }
    }
}
