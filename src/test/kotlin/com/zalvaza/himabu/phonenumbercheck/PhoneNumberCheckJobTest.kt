/*
 * Runs the phone number check through its screens, against the stub server, on the device's own
 * single identity record. The log-in helper signs a new account in and clears that record, so each
 * test starts unchecked. sendNumber builds each screen from the intent the one before it started:
 * status, then number entry, then the code screen. The tests enter the code the server recorded as
 * sent and answer the dialogs that follow. They then check the server's user and the status the
 * repository reports, or, for a wrong or replaced code, that nothing was confirmed.
 */
package com.zalvaza.himabu.phonenumbercheck

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.idcard.check.IdCardCheckClient
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.util.FragmentArgs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import stubserver.StubUser

/** J2: the phone number check, from the number to the code the phone receives. */
class PhoneNumberCheckJobTest : AppTest() {

    /**
     * Read afresh on each use rather than kept from construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun logIn(nickname: String): StubUser {
        val (user, token) = server.createAccount(nickname, "phone-device-$nickname")
        get<AccountManager>().login(user.id, token)
        // Every test runs on one device: its identity record starts empty for each new account.
        synchronized(server) { server.content.identities.remove(get<IdCardCheckClient>().auuidSource.blockingGet()) }
        // Reloads the signed-in user after the identity record is cleared, and waits for it, so
        // the screens start from the server's current state.
        get<AccountRepository>().refreshUser().blockingGet()
        return user
    }

    /** Taps the options menu item titled [titleRes], a moment after the last tap. */
    private fun tapMenu(activity: Activity, titleRes: Int) {
        clockOffset += 2_000
        // No action bar is on screen to tap, so the activity inflates its options menu into a
        // fresh RoboMenu; first throws if no item's title equals the string resource.
        val menu = RoboMenu(activity).also { activity.onCreateOptionsMenu(it) }
        (0 until menu.size()).map { menu.getItem(it) as RoboMenuItem }.first { it.title == activity.getString(titleRes) }.click()
        idle()
    }

    private fun answerDialog(button: Int) {
        // Waits for the newest dialog to be a showing AlertDialog, so the cast below holds and the
        // button is the live one.
        awaitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    /** The number screen opened from the status screen, with [number] entered and sent; returns the code screen. */
    private fun sendNumber(number: String): PhoneNumberCheckSubmitActivity {
        val status = Robolectric.buildActivity(PhoneNumberCheckStatusActivity::class.java,
            FragmentArgs.putArgs(android.content.Intent(app, PhoneNumberCheckStatusActivity::class.java), PhoneNumberCheckStatusActivity.Args(""))).setup().get()
        clockOffset += 2_000
        click(status.findViewById(R.id.buttonAction))
        val check = Robolectric.buildActivity(PhoneNumberCheckActivity::class.java, shadowOf(status).nextStartedActivity).setup().get()
        check.findViewById<EditText>(R.id.editPhoneNumber).setText(number)
        tapMenu(check, R.string.common_next)
        // Sending the number is asynchronous, so the code screen's intent appears only after the
        // server replies.
        awaitUntil { shadowOf(check).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(PhoneNumberCheckSubmitActivity::class.java, shadowOf(check).nextStartedActivity).setup().get()
    }

    @Test
    fun theCodeSentByTextConfirmsTheNumberAndTheServerLearnsIt() {
        val user = logIn("Dao")
        val submit = sendNumber("0812345678")
        // The number is typed in local form and recorded in international form, as the assertion
        // below shows: 0812345678 becomes +66812345678, so only the last nine digits are matched.
        val sms = server.verification.phoneMessages.single { it.number.endsWith("812345678") }
        assertEquals("sms", sms.channel)
        assertEquals("+66812345678", sms.number)

        submit.findViewById<EditText>(R.id.editSms).setText(sms.code)
        // Filling in the code raises a dialog; its positive button confirms the code.
        answerDialog(AlertDialog.BUTTON_POSITIVE)

        assertTrue(submit.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(submit).resultCode)
        // The status screen's next check tells the server what the identity service confirmed.
        val status = get<AccountRepository>().getPhoneNumberCheckStatus().test()
        awaitUntil { status.valueCount() == 1 }
        assertEquals(sms.number, status.values().single().phoneNumber)
        // The test reads the same StubUser the server holds, so its fields show what the server
        // stored.
        assertTrue(user.mobileVerified)
        assertEquals(sms.number, user.mobileNumber)

        // A changed number: the status screen shows it once the server learns it.
        val change = sendNumber("0823456789")
        // last() is the message for the changed number, the newest recorded.
        val sms2 = server.verification.phoneMessages.last()
        change.findViewById<EditText>(R.id.editSms).setText(sms2.code)
        answerDialog(AlertDialog.BUTTON_POSITIVE)
        val changed = get<AccountRepository>().getPhoneNumberCheckStatus().test()
        awaitUntil { changed.valueCount() == 1 }
        assertEquals(sms2.number, changed.values().single().phoneNumber)
    }

    @Test
    fun aWrongCodeIsRefusedAndAResentCodeReplacesTheFirst() {
        val user = logIn("Mek")
        val submit = sendNumber("0898765432")
        // A function, so each call re-reads the messages and sees the resent one.
        val sent = { server.verification.phoneMessages.filter { it.number.endsWith("898765432") } }
        val first = sent().single().code

        clockOffset += 2_000
        click(submit.findViewById(R.id.buttonResend))
        answerDialog(AlertDialog.BUTTON_POSITIVE)
        awaitUntil { sent().size == 2 }
        answerDialog(AlertDialog.BUTTON_POSITIVE)
        val resent = sent().last().code

        // Enters a code that must fail: the first, now replaced, code if it differs from the
        // resent one, otherwise the resent code plus one wrapped to four digits, so 9999 gives
        // 0000 and 0042 gives 0043.
        submit.findViewById<EditText>(R.id.editSms).setText(if (first != resent) first else ((resent.toInt() + 1) % 10000).toString().padStart(4, '0'))
        // A dialog shows after the wrong code; the asserts below check that the screen stays open,
        // the user is unverified and the code field is still shown.
        awaitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertFalse(submit.isFinishing)
        assertFalse(user.mobileVerified)
        assertEquals(View.VISIBLE, submit.findViewById<View>(R.id.editSms).visibility)
    }
}
