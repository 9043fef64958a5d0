/*
 * Shows whether a phone number is verified, based on the phoneNumber passed in Args, and offers
 * the matching action. onCreate fills one shared status layout through showStatus: a non-empty
 * number gives the complete state with a change action, an empty one the incomplete state with a
 * verify action. Both actions reach goPhoneNumberCheck, but the change path first asks for
 * confirmation in an RxAlertDialog. A RESULT_OK returned under RequestCode.PHONE_NUMBER_CHECK
 * closes this screen.
 */
package com.zalvaza.himabu.phonenumbercheck

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.navigation.RequestCode
import com.zalvaza.himabu.util.getArgs
import jp.bralevio.android.utils.view.RxAlertDialog
import jp.bralevio.android.utils.view.color as getColor
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction
import kotlinx.android.parcel.Parcelize
import kotlinx.android.synthetic.main.activity_image_with_description_and_button.*

class PhoneNumberCheckStatusActivity : BaseActivity() {

    // Launch arguments read with getArgs in onCreate; an empty phoneNumber means no verified
    // number.
    @Parcelize
    class Args(
        val phoneNumber: String
    ) : Parcelable

    private fun onChangePhoneNumberClick() {
        // Taps are ignored while tapThrottle reports busy.
        if (tapThrottle.isThrottled()) return

        // filter { it } keeps only the positive choice, so cancelling opens nothing; errors from
        // the dialog are dropped.
        addDisposable(
            RxAlertDialog(
                this,
                messageRes = R.string.phone_number_check_alert_number_change,
                positiveRes = R.string.common_change,
                negativeRes = R.string.common_cancel
            ).toSingle()
                .filter { it }
                .subscribe(
                    { goPhoneNumberCheck() },
                    { /* Do nothing */ }
                )
        )
    }

    private fun goPhoneNumberCheck() {
        navigator
            .openPhoneNumberCheck(RequestCode.PHONE_NUMBER_CHECK)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            RequestCode.PHONE_NUMBER_CHECK.code -> {
                if (resultCode == RESULT_OK) {
                    // Only closes; unlike the check screen, no result is set here.
                    finish()
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_image_with_description_and_button)

        setTitle(R.string.phone_number_check_status_title)

        val args = intent.getArgs<Args>()
        val phoneNumber = args.phoneNumber

        // For example, a phoneNumber of "+66812345678" shows the complete state with that number
        // in the message line, while "" shows the incomplete state with the message line hidden.
        when {
            phoneNumber.isNotEmpty() -> {
                showStatus(
                    color = R.color.verification_status_complete,
                    image = R.drawable.img_call_checked,
                    title = R.string.phone_number_check_status_complete_title,
                    message = getString(
                        R.string.phone_number_check_status_complete_phone_number,
                        phoneNumber
                    ),
                    messageDescription = R.string.phone_number_check_status_complete_description,
                    action = R.string.phone_number_check_status_complete_action,
                    actionEvent = ::onChangePhoneNumberClick
                )
            }
            else -> {
                // The empty message makes showStatus hide the message line; verify skips the
                // confirmation dialog.
                showStatus(
                    color = R.color.verification_status_incomplete,
                    image = R.drawable.img_call,
                    title = R.string.phone_number_check_status_incomplete_title,
                    message = "",
                    messageDescription = R.string.phone_number_check_status_incomplete_description,
                    action = R.string.phone_number_check_verify,
                    actionEvent = ::goPhoneNumberCheck
                )
            }
        }
    }

    // Sets every view of the status layout on each call, so neither state keeps a value from the
    // other.
    private fun showStatus(
        color: Int,
        image: Int,
        title: Int,
        message: CharSequence,
        messageDescription: Int,
        action: Int,
        actionEvent: () -> Unit
    ) {
        viewStatusBackground.setBackgroundColor(this.getColor(color))
        imageStatus.setImageDrawable(getTintedDrawable(image))
        textStatusTitle.setText(title)
        textStatusMessageTitle.text = message
        // GONE rather than INVISIBLE, so an empty message takes no space.
        textStatusMessageTitle.visibility = when {
            message.length > 0 -> View.VISIBLE
            else -> View.GONE
        }
        textStatusMessageDescription.setText(messageDescription)
        // Clicks go through the onThrottledClick helper before calling actionEvent.
        buttonAction.setOnClickAction(actionEvent)
        buttonAction.setText(action)
    }
}
