/*
 * Support screen for an ID card check, with two variants chosen by the parcelled Args. Without an
 * ID card, it shows extra steps and its button sends an ID card check report. Otherwise it
 * explains the missing birth date, and its button finishes with RESULT_OK so the caller can
 * continue.
 */
package com.zalvaza.himabu.idcardcheck

import android.app.Activity
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.report.ReportLauncher
import com.zalvaza.himabu.util.getArgs as getFragmentArgs
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import kotlinx.android.parcel.Parcelize

class IdCardCheckSupportActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_id_card_check_support)
        // Args come from the launching intent, and isNoIdCard decides every view state set below.
        val args = intent.getFragmentArgs<Args>()
        setTitle("")
        if (args.isNoIdCard) {
            findViewById<View>(R.id.textNoIdSteps).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.imageGuide).setImageResource(R.drawable.img_id_card_check_support_no_id)
            findViewById<TextView>(R.id.textNote).setText(R.string.id_card_check_support_no_id_note)
            findViewById<TextView>(R.id.buttonApply).setText(R.string.id_card_check_support_button)
            findViewById<TextView>(R.id.buttonApply).setOnThrottledClickListener {
                reporter.sendReport(this, ReportLauncher.ReportPlace.IdCardCheck)
            }
        } else {
            findViewById<View>(R.id.textNoIdSteps).visibility = View.GONE
            findViewById<ImageView>(R.id.imageGuide).setImageResource(R.drawable.img_id_card_check_support_no_birthdate)
            findViewById<TextView>(R.id.textNote).setText(R.string.id_card_check_support_no_birthdate_note)
            findViewById<TextView>(R.id.buttonApply).setText(R.string.id_card_check_verify)
            findViewById<TextView>(R.id.buttonApply).setOnClickAction {
                // Finishing with RESULT_OK lets the launcher tell this button apart from back
                // navigation, which leaves the default canceled result.
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    /**
     * Parcelize generates the Parcelable code, so this single flag can travel in an intent.
     */
    @Parcelize
    data class Args(
        val isNoIdCard: Boolean
    ) : Parcelable
}
