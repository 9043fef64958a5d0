/*
 * Tests that a ban set on the stub server reaches the app through the home screen and opens the
 * right ban screen. banScreenAfterBan creates and logs in an account, bans it, launches
 * MainActivity and waits for exactly one started activity. It then builds that activity itself.
 * closeBanScreen destroys the built screen and puts TimeUtils.clock back, since the temporary-ban
 * test moves it ahead. Each test runs assertBackAndUpStay before it uses the screen's buttons.
 */
package com.zalvaza.himabu.ban

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.qr.util.TimeUtils
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.main.MainActivity
import com.zalvaza.himabu.rule.RuleActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * K4: a ban the server reports, in its own keys (error_code -20, or -21 with ban_until), reaches
 * the home screen, which hands the user to the ban screen;
 * neither Back nor the action bar's Up leaves it.
 */
class BanScreenTest : AppTest() {

    private var banScreen: ActivityController<out Activity>? = null

    @After
    fun closeBanScreen() {
        banScreen?.destroy()
        // Restores real time after the temporary-ban test moves the clock past the ban's end.
        TimeUtils.clock = { System.currentTimeMillis() }
    }

    /**
     * A null untilSeconds means a permanent ban. A value is an end time in epoch seconds, built in
     * the second test from currentTimeMillis / 1000. The method returns the activity of class type
     * and fails if the home screen started any other.
     */
    private fun <T : Activity> banScreenAfterBan(type: Class<T>, email: String, untilSeconds: Long?): T {
        val (user, _) = server.createAccount("Nok", "device-ban", email, "secret1")
        get<AccountRepository>().loginWithEmail(email, "secret1").blockingGet()
        // The ban comes after the login, so the login succeeds and the ban first shows in the home
        // screen's own requests.
        server.ban(user.id, untilSeconds)

        val activity = launch(MainActivity::class.java)

        // Robolectric only records started activities. Peeking leaves the record in place for the
        // read below.
        awaitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        // The extra second lets further failing requests also report the ban, so a duplicate start
        // would show up in the null check.
        idleFor(1_000)
        val intent = shadowOf(activity).nextStartedActivity
        // Each of the home screen's failing requests reports the ban: one ban screen opens for them all.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(type.name, intent.component!!.className)
        // The started activity was only recorded, so the test builds it from the same intent and
        // runs setup to create, start and resume it.
        val controller = Robolectric.buildActivity(type, intent).setup()
        banScreen = controller
        idle()
        return controller.get()
    }

    /**
     * Both Back and a click on the Up item (android.R.id.home) reach the screen, and neither may
     * finish it.
     */
    private fun assertBackAndUpStay(screen: Activity) {
        screen.onBackPressed()
        shadowOf(screen).clickMenuItem(android.R.id.home)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun banForGoodOpensTheBannedScreenWhichOnlyContactsTheSupport() {
        val screen = banScreenAfterBan(BannedActivity::class.java, "ban1@example.com", null)
        assertBackAndUpStay(screen)

        // Registers a mail app for ACTION_SENDTO with a mailto URI in the shadow package manager,
        // so the report button finds a handler.
        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        shadowOf(screen.packageManager).addResolveInfoForIntent(mail, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "mail.app"; name = "mail.app.Compose" }
        })
        click(screen.findViewById(ViewIdResources.reportButton))
        val sent = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sent.action)
        // The recipient array must hold exactly the configured support address.
        assertArrayEquals(arrayOf(get<HimabuConfig>().supportEmail), sent.getStringArrayExtra(Intent.EXTRA_EMAIL))
    }

    @Test
    fun banUntilATimeCountsDownOnTheTemporaryBanScreen() {
        // Epoch seconds, one hour ahead, in the unit server.ban takes.
        val inAnHour = System.currentTimeMillis() / 1000 + 3600
        val screen = banScreenAfterBan(TemporaryBannedActivity::class.java, "ban2@example.com", inAnHour)
        assertBackAndUpStay(screen)
        // The countdown lives in a dialog. It is taken now, before the dialogs opened below cover
        // it as the latest.
        val banDialog = ShadowDialog.getLatestDialog()

        click(banDialog.findViewById(ViewIdResources.buttonAction1))
        assertEquals(RuleActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        // Thai build: the only way to shorten the ban is a rewarded ad, and no ad fills here.
        click(banDialog.findViewById(ViewIdResources.buttonAction2))
        // The list dialog that the second action opens. Its one entry is the ad option.
        val ways = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(1, ways.listView.adapter.count)
        assertEquals(screen.getString(R.string.gomimushi_alert_remove_penalty_button_show_ads), ways.listView.adapter.getItem(0))
        ways.listView.performItemClick(null, 0, 0)
        idle()
        val noAds = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(screen.getString(R.string.gomimushi_alert_no_ads), noAds.findViewById<TextView>(android.R.id.message)!!.text)

        // The clock moves 3,601 s ahead, one second past the ban's end. Idling a second lets the
        // countdown's next tick read the new time.
        TimeUtils.clock = { System.currentTimeMillis() + 3_601_000 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(screen.getString(R.string.gomimushi_alert_end_title), banDialog.findViewById<TextView>(ViewIdResources.textAlertTitle).text)
        // Once the ban has ended, the shorten action is hidden, and the first action now finishes
        // the screen.
        assertEquals(View.GONE, banDialog.findViewById<View>(ViewIdResources.buttonAction2).visibility)
        click(banDialog.findViewById(ViewIdResources.buttonAction1))
        assertTrue(screen.isFinishing)
    }
}
