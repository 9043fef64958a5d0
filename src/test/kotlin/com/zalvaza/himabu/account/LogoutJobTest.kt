/*
 * Logs in by email, opens account settings from the home screen, taps the logout row and confirms
 * the dialog. A subscription made before the tap collects every logout event. The test then checks
 * that LoginActivity was started once, that exactly one event with the reason USER_LOGOUT arrived,
 * and that no user is current.
 */
package com.zalvaza.himabu.account

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.account.activity.LoginActivity
import com.zalvaza.himabu.interactor.AccountRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CopyOnWriteArrayList

/** B5: logging out from Settings -> Account settings while the home screen lives. */
class LogoutJobTest : AppTest() {

    @Test
    fun logoutItemWipesTheAccountAndOpensTheLoginScreenOnce() {
        server.createAccount("Pim", "other-device", "pim@example.com", "secret1")
        get<AccountRepository>().loginWithEmail("pim@example.com", "secret1").blockingGet()
        // A copy-on-write list lets the subscription append events while the test thread reads the
        // list.
        val logouts = CopyOnWriteArrayList<AccountManager.LogoutEvent>()
        // The subscription is made before the logout, so the event cannot be missed.
        get<AccountManager>().logoutEvents.subscribe { logouts += it }

        val activity = openAccountSettingsFromHome()
        tapSettingRow(activity, R.string.setting_title_logout)
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.account_logout_alert), confirm.findViewById<TextView>(R.id.alertTitle)!!.text)
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE))

        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The wait ends at the first queued LoginActivity start, and idleFor then leaves time for
        // any duplicate start to be queued.
        awaitUntil { app.peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
        idleFor(500)
        // This drains all queued starts, so a second LoginActivity start would fail the next
        // assertion.
        val started = generateSequence { app.nextStartedActivity }.toList()
        assertEquals(listOf(LoginActivity::class.java.name), started.map { it.component!!.className })
        // A single tap must produce exactly one logout event, and it must carry the user reason.
        assertEquals(listOf(AccountManager.LogoutReason.USER_LOGOUT), logouts.map { it.reason })
        assertNull(get<AccountManager>().currentUser)
    }
}
