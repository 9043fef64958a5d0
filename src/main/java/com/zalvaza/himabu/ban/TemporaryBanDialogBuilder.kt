/*
 * Builds and drives a non-cancelable alert that is shown while the user is temporarily banned. It
 * offers two buttons: one to view the rules and one to remove the penalty. When the dialog shows,
 * its show listener binds the title, description and two button views, then starts a loop that
 * rewrites the description once a second while banned and switches to an end message once the ban
 * is over. The hosting activity calls startPolling to show the dialog and resume the loop, and
 * stopPolling to cancel the pending refresh.
 */
package com.zalvaza.himabu.ban

import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.imageloader.text.EmojiDetector
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.ads.AdManager
import com.zalvaza.himabu.common.dialog.SimpleAlertDialog
import com.zalvaza.himabu.rule.RuleActivity
import com.zalvaza.himabu.util.JsonParser
import jp.bralevio.android.utils.view.DialogHolder
import jp.bralevio.android.utils.view.color as getColor

/**
 * 一定期間利用制限のダイアログを構築
 */
class TemporaryBanDialogBuilder(
    private val activity: TemporaryBannedActivity,
    private val config: HimabuConfig,
    private val ban: Ban,
    private val adsManager: AdManager,
) : DialogHolder() {

    private val resources = activity.resources

    // views
    private lateinit var textAlertTitle: TextView
    /**
     * These views are assigned only in the show listener, so touching them before the first show
     * throws; the polling methods guard on textAlertDescription being initialized.
     */
    private lateinit var textAlertDescription: TextView
    private lateinit var buttonAction1: TextView
    private lateinit var buttonAction2: TextView


    // dialog
    // -----------------------------------------------------------------------------

    override fun createDialog(): Dialog {
        return SimpleAlertDialog(
            context = activity,
            title = R.string.gomimushi_alert_title,
            imageResId = R.drawable.img_alert_gomimushi,
            firstActionButtonText = R.string.gomimushi_alert_show_term,
            secondActionButtonText = R.string.gomimushi_alert_remove_penalty,
            firstButtonBackground = R.color.button_bg_yellow,
            firstButtonTextColor = R.color.text_brown_on_yellow,
            onFirstActionButtonClick = this::onFirstActionButtonClick,
            onSecondActionButtonClick = this::showRemovingPenaltyAlert,
        ).apply {
            // Back presses and outside touches cannot dismiss the dialog, so the button handlers
            // are the only way out.
            setCancelable(false)

            // The views are looked up only once the dialog is showing, and this runs on every
            // show, rebinding them and scheduling a refresh.
            setOnShowListener {
                textAlertTitle = findViewById(ViewIdResources.textAlertTitle)
                textAlertDescription = findViewById(ViewIdResources.textAlertDescription)
                buttonAction1 = findViewById(ViewIdResources.buttonAction1)
                buttonAction2 = findViewById(ViewIdResources.buttonAction2)
                updateBanView()
            }
        }
    }

    // BAN解除ダイアログ
    // -----------------------------------------------------------------------------

    private fun onFirstActionButtonClick(): Boolean {
        // While banned, the rules screen opens and false is returned; once the ban has ended, the
        // activity finishes and true is returned.
        if (ban.isBanned()) {
            activity.startActivity(Intent(activity, RuleActivity::class.java))
            return false
        } else {
            activity.finish()
            return true
        }
    }

    private fun showRemovingPenaltyAlert(): Boolean {

        // listOfNotNull drops the null, so the list has one item on other server types and two on
        // JP. Order matters because the click handler maps index 0 to ads.
        val arr = listOfNotNull(
            R.string.gomimushi_alert_remove_penalty_button_show_ads,
            if (config.serverType == HimabuConfig.ServerType.JP)
                R.string.gomimushi_alert_remove_penalty_button_pay_money else null,
        ).map {
            resources.getString(it)
        }.toTypedArray()

        AlertDialog.Builder(activity).apply {
            setTitle(R.string.gomimushi_alert_remove_penalty_title)
            // Any index other than 0 means pay. For example, on JP, tapping the second item gives
            // which = 1, which opens showPayConfirmDialog.
            setItems(arr) { _, which ->
                when (which) {
                    0 -> showAdsOrNoAdsDialog()
                    else -> showPayConfirmDialog()
                }
            }
            setNegativeButton(R.string.common_cancel, null)
        }.show()

        // always return false to ban dialog
        return false
    }

    private fun showAdsOrNoAdsDialog() {
        // If no reward ad is ready, a load is started and the user is told no ad is available, so
        // a later tap can succeed.
        if (adsManager.isRewardReady()) {
            adsManager.showRewardAd()
        } else {
            adsManager.loadRewardAd()
            AlertDialog.Builder(activity).apply {
                setMessage(R.string.gomimushi_alert_no_ads)
                setNegativeButton(R.string.common_ok, null)
            }.show()
        }
    }

    private fun showPayConfirmDialog() {
        AlertDialog.Builder(activity).apply {
            setMessage(
                resources.getString(
                    R.string.gomimushi_alert_remove_penalty_pay_money_confirm_alert_message,
                    ban.getPenaltyMessage(),
                )
            )
            // Confirming hands off to the activity's getIdCardCheckNavigator2.
            setPositiveButton(R.string.gomimushi_alert_remove_penalty_pay_money_confirm_alert_button_unlock) { _, _ ->
                activity.getIdCardCheckNavigator2()
            }
            setNegativeButton(R.string.common_cancel, null)
        }.show()
    }

    // polling
    // -----------------------------------------------------------------------------

    private val poll = Runnable { updateBanView() }

    /**
     * Shows the dialog and restarts the one-second refresh of the remaining time.
     */
    fun startPolling() {
        showDialog()
        // Before the first show the views are bound in the show listener, which starts the loop.
        if (::textAlertDescription.isInitialized) {
            // Any pending poll is removed first so the restarted loop does not queue a second
            // callback and refresh twice per second.
            stopPolling()
            updateBanView()
        }
    }

    fun stopPolling() {
        if (::textAlertDescription.isInitialized) {
            // Removing by the same poll instance cancels only this loop's pending refresh.
            textAlertDescription.removeCallbacks(poll)
        }
    }

    // ban view
    // -----------------------------------------------------------------------------

    private fun updateBanView() {
        // Once the ban ends, the loop stops itself because nothing is reposted after the end
        // content is shown.
        if (!ban.isBanned()) {
            showEndAlertContent()
            return
        } else {
            setBanTimeText()
            // refresh the remaining time every second while banned
            textAlertDescription.postDelayed(poll, 1000)
        }
    }

    private fun showEndAlertContent() {
        textAlertTitle.text = resources.getString(R.string.gomimushi_alert_end_title)
        textAlertDescription.text = resources.getString(R.string.gomimushi_alert_end_description)
        buttonAction1.text = resources.getString(R.string.common_got_it)
        // With the second button hidden, the first button reads as an acknowledgement, and its
        // handler then finishes the activity because isBanned is false.
        buttonAction2.visibility = View.GONE
    }


    private fun setBanTimeText() {
        // The end time is always formatted from ban.banUntil, so each tick rebuilds the text from
        // the same instant.
        val endTime = JsonParser.formatTime(
            resources = resources,
            date = ban.banUntil,
        )
        // A red color span and a bold span are passed with the formatted text to
        // EmojiDetector.applySpans, whose result becomes the description.
        textAlertDescription.text = EmojiDetector.applySpans(
            text = resources.getString(R.string.gomimushi_alert_description, endTime),
            spans = listOf(
                ForegroundColorSpan(resources.getColor(R.color.text_red)),
                StyleSpan(Typeface.BOLD),
            ),
        )
    }

}
