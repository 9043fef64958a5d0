/*
 * Lets the user confirm a phone number by entering a code, with options to request a voice call or
 * another SMS. The two buttons each open a yes/no dialog, and only a "yes" reaches an
 * AccountRepository call whose outcome is shown in a single-button alert. A code is submitted
 * either automatically once four characters are typed or from the Done menu item. After
 * verification succeeds and its alert is dismissed, the activity finishes with RESULT_OK. Every
 * subscription is handed to addDisposable.
 */
package com.zalvaza.himabu.phonenumbercheck

import android.app.Activity
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.jakewharton.rxbinding2.widget.textChanges
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.util.FragmentArgs
import com.zalvaza.himabu.util.addMenuItem
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import jp.bralevio.android.utils.view.RxAlertDialog
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import kotlinx.android.parcel.Parcelize
import kotlinx.android.synthetic.main.activity_phone_number_check_submit.*
import org.koin.android.ext.android.inject

class PhoneNumberCheckSubmitActivity : BaseActivity() {

    /** 引数 */
    @Parcelize
    class Args(
        val countryCode: String
    ) : Parcelable

    /**
     * Resolved by Koin on first access, not at construction.
     */
    private val userInteractor: AccountRepository by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_phone_number_check_submit)
        setTitle(R.string.phone_number_check_number_confirm)

        // The launching intent must carry Args, because the country code decides whether the call
        // option is offered.
        val args: Args = FragmentArgs.readArgs(intent)

        buttonCall.apply {
            // Exact string match: "+81" shows the call button, while "81" or "+1" hide it.
            visibility = if (args.countryCode == "+81") {
                View.VISIBLE
            } else {
                View.GONE
            }

            setOnThrottledClickListener {
                // 音声認証
                onCallClick()
            }
        }
        buttonResend.setOnThrottledClickListener {
            // SMS再送
            onResendSmsClick()
        }

        // A complete 4-digit code submits automatically
        addDisposable(editSms.textChanges()
            .subscribe({ s ->
                if (s.length == 4 && !s.isBlank()) {
                    // Fires on each change that leaves exactly four characters. Typing a fifth
                    // does not resubmit, but deleting back to four submits again. Four spaces
                    // count as blank and are skipped.
                    onSmsCodeEntered()
                }
            }, {}))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.addMenuItem(
            getString(R.string.common_done),
            MenuItem.SHOW_AS_ACTION_ALWAYS
        ) {
            // Unlike the automatic path, any non-blank length is submitted here.
            if (!editSms.text.isBlank()) {
                onSmsCodeEntered()
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    private fun onCallClick() {
        // The filter passes only a "yes" answer, so "no" ends the chain without calling
        // onCallConfirmed. Dialog errors are dropped.
        addDisposable(
            RxAlertDialog(
                context = this,
                messageRes = R.string.phone_number_check_alert_number_confirm_by_call,
                positiveRes = R.string.common_yes,
                negativeRes = R.string.common_no
            ).toSingle()
                .filter { it }
                .subscribe(Consumer { onCallConfirmed() }, Consumer {})
        )
    }

    private fun onCallConfirmed() {
        addDisposable(
            userInteractor.enableIdentityCheck()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // The alert's answer and any error from it are ignored; it only informs
                        // the user.
                        createAlert(
                            R.string.phone_number_check_alert_number_confirm_wait_call
                        ).subscribe(Consumer {}, Consumer {})
                    },
                    {
                        createAlert(
                            R.string.error_try_again
                        ).subscribe(Consumer {}, Consumer {})
                    }
                ))
    }

    private fun onResendSmsClick() {
        // Same yes-only flow as onCallClick, leading to onResendSmsConfirmed.
        addDisposable(
            RxAlertDialog(
                context = this,
                messageRes = R.string.phone_number_check_alert_sms_send_again,
                positiveRes = R.string.common_yes,
                negativeRes = R.string.common_no
            ).toSingle()
                .filter { it }
                .subscribe(Consumer { onResendSmsConfirmed() }, Consumer {})
        )
    }

    /**
     * A failed resend shows a retry alert, as a failed call request does.
     */
    private fun onResendSmsConfirmed() {
        // Calls disableIdentityCheck and reports the outcome with an alert.
        addDisposable(userInteractor.disableIdentityCheck()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    createAlert(
                        R.string.phone_number_check_alert_sms_send_again_success
                    ).subscribe(Consumer {}, Consumer {})
                },
                {
                    createAlert(
                        R.string.error_try_again
                    ).subscribe(Consumer {}, Consumer {})
                }
            ))
    }

    /**
     * The text is read once at call time, so later edits do not change the code sent for this
     * request.
     */
    private fun onSmsCodeEntered() {
        val code = editSms.text.toString()
        addDisposable(
            userInteractor.verifyIdentityCode(code)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapSingle {
                    createAlert(
                        R.string.phone_number_check_alert_number_confirmed
                    )
                }
                .subscribe(Consumer {
                    // Returns the launching intent itself as the result data.
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                },
                    Consumer { showErrorDialog(it) }
                )
        )
    }

    /**
     * titleRes is shown as the dialog message, with only a positive button. The Single emits the
     * dialog's result, which callers here do not inspect.
     */
    private fun createAlert(titleRes: Int): Single<Boolean> {
        return RxAlertDialog(
            this,
            messageRes = titleRes,
            positiveRes = R.string.common_got_it
        ).toSingle()
    }
}
