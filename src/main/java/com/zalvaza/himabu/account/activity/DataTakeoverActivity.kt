/*
 * Shows a screen offering email, Twitter or LINE, either to save the current account or to log in
 * and take over existing data. The mode comes from the boolean "saving" extra that createIntent
 * sets. onCreate styles the three buttons, sets the title and button texts for the mode, and wires
 * each click to the matching inherited connect or login call. The screen closes on any SNS connect
 * or login callback from SnsLoginActivity, and on a LoginSuccessEvent from EventBus, which it
 * listens to between onCreate and onDestroy.
 */
package com.zalvaza.himabu.account.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.account.fragment.AccountInputFragment.LoginSuccessEvent
import com.zalvaza.himabu.linesdk.switchmap.SnsLoginActivity
import de.greenrobot.event.EventBus
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import app.imageloader.drawable.RoundedBackgroundDrawable as BackgroundDrawable

class DataTakeoverActivity : SnsLoginActivity() {

    /**
     * Each of the four SNS callbacks only closes this screen, so a successful connect or login in
     * either mode returns to the caller.
     */
    override fun onLineConnected() {
        finish()
    }

    override fun onLineLoggedIn() {
        finish()
    }

    override fun onTwitterConnected() {
        finish()
    }

    override fun onTwitterLoggedIn() {
        finish()
    }

    companion object {
        /**
         * Passing saving true gives the save (connect) mode and false gives the login (takeover)
         * mode; onCreate reads a missing extra as false.
         */
        fun createIntent(context: Context, saving: Boolean): Intent {
            return Intent(context, DataTakeoverActivity::class.java)
                .putExtra("saving", saving)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_takeover)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setUpToolbar(toolbar, tintColorResId = R.color.ic_1_on_dark)
        // This is paired with unregister in onDestroy; without it onEventMainThread would never
        // receive LoginSuccessEvent.
        EventBus.getDefault().register(this)
        title = ""

        val isConnecting = intent.getBooleanExtra("saving", false)

        findViewById<TextView>(R.id.buttonMail).apply {
            background = BackgroundDrawable(
                    resources,
                    fillColor = R.color.button_bg_translucent
            )
        }
        findViewById<TextView>(R.id.buttonTwitter).apply {
            background = BackgroundDrawable(
                    resources,
                    fillColor = R.color.brand_twitter_blue
            )
        }
        findViewById<TextView>(R.id.buttonLine).apply {
            background = BackgroundDrawable(
                    resources,
                    fillColor = R.color.brand_line_green
            )
        }

        // Both branches fill the same two texts and three buttons; only the string resources
        // differ between the modes.
        if (isConnecting) {
            findViewById<TextView>(R.id.textTitle).setText(R.string.account_save)
            findViewById<TextView>(R.id.textSubTitle).setText(R.string.account_save_description)
            findViewById<TextView>(R.id.buttonTwitter).setText(R.string.account_save_with_twitter)
            findViewById<TextView>(R.id.buttonLine).setText(R.string.account_save_with_line)
            findViewById<TextView>(R.id.buttonMail).setText(R.string.account_save_with_email)
        } else {
            findViewById<TextView>(R.id.textTitle).setText(R.string.account_login)
            findViewById<TextView>(R.id.textSubTitle).setText(R.string.account_login_description)
            findViewById<TextView>(R.id.buttonTwitter).setText(R.string.account_login_with_twitter)
            findViewById<TextView>(R.id.buttonLine).setText(R.string.account_login_with_line)
            findViewById<TextView>(R.id.buttonMail).setText(R.string.account_login_with_email)
        }

        findViewById<TextView>(R.id.buttonMail).setOnClickAction {
            // Saving opens account input in MODE_ID_NEW and login opens it in MODE_TAKEOVER;
            // unlike the SNS buttons, no callback here closes the screen for this path except a
            // LoginSuccessEvent.
            navigator.openAccountInput(if (isConnecting) AccountInputActivity.MODE_ID_NEW else AccountInputActivity.MODE_TAKEOVER)
        }
        // Both import aliases name the same onThrottledClick helper, so all three buttons use
        // throttled clicks.
        findViewById<TextView>(R.id.buttonTwitter).setOnThrottledClickListener {
            if (isConnecting) {
                twitterConnect()
            } else {
                twitterLogin()
            }
        }
        findViewById<TextView>(R.id.buttonLine).setOnThrottledClickListener {
            if (isConnecting) {
                lineConnect()
            } else {
                lineLogin()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * The onEventMainThread name makes EventBus deliver this on the main thread; any
     * LoginSuccessEvent closes the screen.
     */
    fun onEventMainThread(event: LoginSuccessEvent) {
        finish()
    }

}
