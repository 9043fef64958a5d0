/*
 * Collects a phone number with a country code, submits it through AccountRepository and, once the
 * follow-up submit screen reports success, returns RESULT_OK to its caller. The Next menu action
 * runs onNextClick, which builds the full number, then opens the submit screen on success or shows
 * an error dialog on failure. That screen is started with RequestCode.PHONE_NUMBER_CHECK, which
 * onActivityResult matches to pass the result up. onCreate also makes the description text hold
 * tappable terms and privacy-policy links.
 */
package com.zalvaza.himabu.phonenumbercheck

import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.navigation.RequestCode
import com.zalvaza.himabu.util.addMenuItem as addItem
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.activity_phone_number_check.*
import app.imageloader.drawable.RoundedBackgroundDrawable as ButtonBackgroundDrawable
import app.imageloader.text.setTextSpan
import org.koin.android.ext.android.inject

class PhoneNumberCheckActivity : BaseActivity() {

    private val userInteractor by inject<AccountRepository>()

    private fun onNextClick() {
        // Taps of Next are ignored while tapThrottle reports busy.
        if (tapThrottle.isThrottled()) return

        // Blank input, whitespace only included, ends the tap with no message and no request.
        if (editPhoneNumber.text.isBlank()) {
            return
        }

        val country = countryCodePicker.selectedCountryCodeWithPlus
        // Leading zeros are dropped because the country code replaces the trunk prefix
        val number = editPhoneNumber.text
            .toString()
            .trimStart('0')
        // For example, country "+66" and input "0812345678" give "+66812345678"; input made only
        // of zeros leaves just the country code.
        val submitNumber = "$country$number"

        // The subscription is registered with the base activity, and both outcomes are observed on
        // the main thread because they touch the UI.
        addDisposable(
            userInteractor
                .submitPhoneNumberCheck(submitNumber)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { navigator.openPhoneNumberSubmit(country, RequestCode.PHONE_NUMBER_CHECK) },
                    {
                        showErrorDialog(
                            it,
                            message = getString(R.string.phone_number_check_alert_wrong_number)
                        )
                    }
                )
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            RequestCode.PHONE_NUMBER_CHECK.code -> {
                // Only a successful submit closes this screen; any other result leaves the user
                // here to edit the number.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK)
                    finish()
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_phone_number_check)

        setTitle(R.string.phone_number_check_number_confirm)

        countryCodePicker.background = ButtonBackgroundDrawable(resources, R.color.button_bg_blue)

        val linkText = getString(R.string.phone_number_check_phone_description_html)
            .setTextSpan(
                listOf(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        navigator.openTerms()
                    }
                })
            )
            .setTextSpan(
                listOf(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        navigator.openPrivacyPolicy()
                    }
                }),
                '*'
            )
        textDescription.text = linkText
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        textDescription.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The Next item always shows in the app bar and is the only trigger for onNextClick.
        menu.addItem(
            getString(R.string.common_next),
            MenuItem.SHOW_AS_ACTION_ALWAYS,
            ::onNextClick
        )
        return super.onCreateOptionsMenu(menu)
    }
}
