/*
 * Covers the sign-up dialog on LoginActivity. In the first test a nickname is entered, and the
 * sign-up button stays disabled until the terms are accepted on TermsActivity, whose result is
 * handed back by hand. The user then signs up and declines to set an icon, and the test expects
 * MainActivity, a new server user as the current user, and the tutorial flag set. The second test
 * accepts through imageAccept and shows that a nickname of only whitespace disables the button
 * again.
 */
package com.zalvaza.himabu.account

import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.account.activity.LoginActivity
import com.zalvaza.himabu.main.MainActivity
import com.zalvaza.himabu.setting.activity.TermsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** B1: signing up from the landing screen's sign-up dialog. */
class SignUpJobTest : AppTest() {

    @Test
    fun nicknameAndAcceptedTermsCreateTheUserAndOpenTheHomeScreen() {
        val activity = launch(LoginActivity::class.java)
        click(activity.findViewById(R.id.textSignUp))
        val dialog = activity.fragment("sign_up_dialog")!!.requireView()
        dialog.findViewById<EditText>(R.id.editNickname).setText("Pailin")
        val signUp = dialog.findViewById<TextView>(R.id.textSignUp)
        // A nickname alone does not enable the button while the terms are not accepted.
        assertFalse(signUp.isEnabled)

        click(dialog.findViewById(R.id.textTerms))
        val terms = shadowOf(activity).nextStartedActivity
        assertEquals(TermsActivity::class.java.name, terms.component!!.className)
        // Robolectric does not run the started activity on its own, so TermsActivity is built from
        // the intent that the dialog sent.
        val termsScreen = Robolectric.buildActivity(TermsActivity::class.java, terms).setup().get()
        click(termsScreen.findViewById(R.id.buttonYes))
        assertTrue(termsScreen.isFinishing)
        // The terms screen's result is delivered to LoginActivity under the original intent so
        // that it reaches the matching request. idle then lets the dialog update the button.
        shadowOf(activity).receiveResult(terms, shadowOf(termsScreen).resultCode, shadowOf(termsScreen).resultIntent)
        idle()
        assertTrue(signUp.isEnabled)

        click(signUp)
        val askIcon = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.profile_alert_set_icon), askIcon.findViewById<TextView>(R.id.alertTitle)!!.text.toString())
        // The negative button declines the icon, and sign-up goes on without one.
        click(askIcon.getButton(DialogInterface.BUTTON_NEGATIVE))

        awaitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // single fails if no server user or more than one has this nickname.
        val created = server.users.values.single { it.nickname == "Pailin" }
        assertEquals(created.id, get<AccountManager>().currentUser!!.id)
        // A newly signed-up account must have the tutorial queued for the home screen.
        assertTrue(get<AppPreferences>().shouldShowTutorial)
    }

    @Test
    fun blankNicknameKeepsTheSignUpButtonDisabled() {
        val activity = launch(LoginActivity::class.java)
        click(activity.findViewById(R.id.textSignUp))
        val dialog = activity.fragment("sign_up_dialog")!!.requireView()
        // Accepting here comes before the nickname, so the button state below depends only on the
        // nickname's text.
        click(dialog.findViewById(R.id.imageAccept))
        val nickname = dialog.findViewById<EditText>(R.id.editNickname)
        val signUp = dialog.findViewById<TextView>(R.id.textSignUp)
        nickname.setText("Pailin")
        assertTrue(signUp.isEnabled)

        // Spaces and a newline count as blank, so the button goes back to disabled.
        nickname.setText(" \n ")
        assertFalse(signUp.isEnabled)
    }
}
