/*
 * Tests email login on LoginActivity. logInWithEmail opens the login dialog fragment, switches it
 * to email entry, fills in the email and password and presses the email login button. The first
 * test expects MainActivity to start with the server's user as the current user. The second
 * expects an error dialog and no current user.
 */
package com.zalvaza.himabu.account

import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.account.activity.LoginActivity
import com.zalvaza.himabu.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** B2: logging in from the landing screen's log-in dialog. */
class LoginJobTest : AppTest() {

    /**
     * Returns the landing activity itself, because both the started activity and the dialogs are
     * read from it.
     */
    private fun logInWithEmail(email: String, password: String): LoginActivity {
        val activity = launch(LoginActivity::class.java)
        click(activity.findViewById(R.id.textLogin))
        // The dialog is a fragment tagged login_dialog, and its view exists only after the
        // textLogin click.
        val dialog = activity.fragment("login_dialog")!!.requireView()
        // buttonMail is clicked before the fields are filled, which moves the dialog to the email
        // form.
        click(dialog.findViewById(R.id.buttonMail))
        dialog.findViewById<EditText>(R.id.editMail).setText(email)
        dialog.findViewById<EditText>(R.id.editPass).setText(password)
        click(dialog.findViewById(R.id.buttonMailLogin))
        return activity
    }

    @Test
    fun emailAndPasswordOpenTheHomeScreenAsThatUser() {
        val (user, _) = server.createAccount("Nok", "other-device", "nok@example.com", "secret1")

        val activity = logInWithEmail("nok@example.com", "secret1")

        // The login finishes in the background, so the test waits until an activity start is
        // queued before reading it.
        awaitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(user.id, get<AccountManager>().currentUser!!.id)
    }

    @Test
    fun wrongPasswordShowsTheErrorDialog() {
        server.createAccount("Nok", "other-device", "nok2@example.com", "secret1")

        val activity = logInWithEmail("nok2@example.com", "wrong-one")

        awaitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The title carries the code -11 in parentheses after the generic error string.
        assertEquals(activity.getString(R.string.error) + " (-11)", dialog.findViewById<TextView>(R.id.alertTitle)!!.text)
        assertEquals(activity.getString(R.string.error_try_again), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        // A failed login must not leave any user signed in.
        assertNull(get<AccountManager>().currentUser)
    }
}
