/*
 * Shows the outcome of an ID card check in one of three modes, read from the "mode" extra that
 * start() writes as the enum name. onCreate picks the colour, image, title and messages for the
 * mode and hands them to showStatus, which fills a shared layout and hides empty parts. The action
 * button reopens the guide through the injected manager, and a successful guide result closes this
 * screen. While checking, a tappable contact link is appended once the recheck window has passed.
 */
package com.zalvaza.himabu.idcardcheck

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.imageloader.text.toSpannableStringBuilder
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.report.ReportLauncher
import jp.bralevio.android.utils.view.color
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import org.koin.android.ext.android.inject
import java.text.DateFormat

class IdCardCheckStatusActivity : BaseActivity() {

    private val idCardCheckNavigator: IdCardCheckManager by inject()

    private fun buildCheckingMessage(): CharSequence {
        // The contact link is only offered once the recheck window has passed
        val strContactInfo: CharSequence = if (idCardCheckNavigator.isRecheckWindowPassed) {
            // The leading newline puts the underlined, clickable contact text on its own line
            // after the main message; tapping it sends an ID card check report.
            SpannableStringBuilder()
                .append("\n")
                .append(
                    resources.getString(R.string.id_card_check_status_checking_message_contact).toSpannableStringBuilder(
                        listOf(UnderlineSpan(), object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                openContactReport()
                            }
                        })
                    )
                )
        } else {
            ""
        }
        return SpannableStringBuilder()
            .append(resources.getString(R.string.id_card_check_status_checking_message))
            .append(strContactInfo)
    }

    private fun buildBirthDateMessage(): CharSequence {
        // The !! throws if no user is signed in, so Success mode relies on a current user being
        // present; the date uses the device locale's LONG style.
        val birthDate = DateFormat.getDateInstance(DateFormat.LONG).format(account.currentUser!!.birthDate())
        return getString(R.string.id_card_check_status_birthdate, birthDate)
    }
    private fun openContactReport() {
        reporter.sendReport(this, ReportLauncher.ReportPlace.IdCardCheck)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Closes this status screen when the guide opened from its button returns RESULT_OK.
        if (idCardCheckNavigator.isGuideResult(requestCode, resultCode)) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_with_description_and_button)
        setTitle(R.string.id_card_check_status_page_title)
        // valueOf throws IllegalArgumentException when the extra is missing (the empty fallback)
        // or not a Mode name, so this screen must be opened through start().
        val mode = Mode.valueOf(intent?.extras?.getString("mode") ?: "")
        // The listener is set in every mode, but the button is visible only in Failed, the one
        // mode that passes a nonzero button text.
        findViewById<TextView>(R.id.buttonAction).setOnThrottledClickListener {
            idCardCheckNavigator.openGuide(this)
        }
        when (mode) {
            // Checking passes an empty message title, which showStatus hides.
            Mode.Checking -> showStatus(
                R.color.id_card_check_bg_status_checking,
                R.drawable.img_id_card_check_status_checking,
                R.string.id_card_check_status_checking_title,
                "",
                buildCheckingMessage(),
                0
            )
            IdCardCheckStatusActivity.Mode.Success -> showStatus(
                R.color.id_card_check_bg_status_success,
                R.drawable.img_id_card_check_status_success,
                R.string.id_card_check_status_success_title,
                buildBirthDateMessage(),
                getString(R.string.id_card_check_status_success_message),
                0
            )
            IdCardCheckStatusActivity.Mode.Failed -> showStatus(
                R.color.id_card_check_bg_status_failed_grey,
                R.drawable.img_id_card_check_status_failed,
                R.string.id_card_check_status_failed_title,
                "",
                getString(R.string.id_card_check_status_failed_message),
                R.string.id_card_check_verify
            )
        }
    }

    /**
     * A buttonTextRes of 0 hides the action button and an empty messageTitle hides its view. For
     * example, Failed passes R.string.id_card_check_verify, so the button is shown with that text.
     */
    private fun showStatus(
        colorRes: Int,
        drawableRes: Int,
        titleRes: Int,
        messageTitle: CharSequence,
        messageDescription: CharSequence,
        buttonTextRes: Int
    ) {
        findViewById<View>(R.id.viewStatusBackground).setBackgroundColor(color(colorRes))
        findViewById<ImageView>(R.id.imageStatus).setImageResource(drawableRes)
        findViewById<TextView>(R.id.textStatusTitle).setText(titleRes)
        findViewById<TextView>(R.id.textStatusMessageTitle).text = messageTitle
        findViewById<TextView>(R.id.textStatusMessageTitle).visibility =
            if (messageTitle.isNotEmpty()) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.textStatusMessageDescription).text = messageDescription
        // LinkMovementMethod is set only when the description carries a ClickableSpan, as the
        // checking message does after the window has passed; without it the contact link would not
        // respond to taps.
        if (messageDescription is Spannable) {
            val spans = messageDescription.getSpans(0, messageDescription.length, ClickableSpan::class.java)
            if (spans.isNotEmpty()) {
                findViewById<TextView>(R.id.textStatusMessageDescription).movementMethod = LinkMovementMethod.getInstance()
            }
        }
        if (buttonTextRes != 0) {
            findViewById<TextView>(R.id.buttonAction).setText(buttonTextRes)
        }
        findViewById<TextView>(R.id.buttonAction).visibility =
            if (buttonTextRes != 0) View.VISIBLE else View.GONE
    }

    companion object {
        /**
         * Writes the mode by enum name, which onCreate turns back into a Mode with valueOf.
         */
        fun start(context: Context, mode: Mode) {
            context.startActivity(
                Intent(context, IdCardCheckStatusActivity::class.java)
                    .putExtra("mode", mode.name)
            )
        }
    }

    enum class Mode {
        Checking, Success, Failed
    }
}
