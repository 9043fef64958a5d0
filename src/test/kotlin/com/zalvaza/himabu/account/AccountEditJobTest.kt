/*
 * Drives the account edit flow end to end. Each test creates a server account with an email and
 * the password secret1, logs it in through AccountRepository, then walks from the home screen to
 * AccountEditActivity and taps one row to open AccountInputActivity. The helpers type into the
 * input fragment's fields and press the toolbar save item. The tests then read the server's user
 * record directly. The three cases are a password change that a fresh login accepts, an ID change
 * shown after the edit screen resumes, and an email change with a wrong password that leaves email
 * and password as they were.
 */
package com.zalvaza.himabu.account

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.fragment.app.FragmentActivity
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.account.activity.AccountEditActivity
import com.zalvaza.himabu.account.activity.AccountInputActivity
import com.zalvaza.himabu.interactor.AccountRepository
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** B4: a user with an email changes the password, the ID and the email from Settings -> Account settings -> account edit. */
class AccountEditJobTest : AppTest() {

    /**
     * Creates the account under another device ID and logs in by email, so the app holds a session
     * before any screen opens. blockingGet makes the login finish before this returns. The result
     * is the server's user record, whose fields the tests read after the edits.
     */
    private fun logIn(email: String) =
        server.createAccount("Nok", "other-device", email, "secret1").first.also {
            get<AccountRepository>().loginWithEmail(email, "secret1").blockingGet()
        }

    /** Settings -> Account settings -> the account edit screen, from the home screen. */
    private fun openAccountEdit(): ActivityController<AccountEditActivity> {
        // opened returns the controller of the started edit screen, not just the activity, so the
        // ID test can pause and resume it later.
        tapSettingRow(openAccountSettingsFromHome(), R.string.setting_title_account_info_update)
        return opened(AccountEditActivity::class.java)
    }

    /** Taps [row] on the account edit screen and opens the input screen it starts. */
    private fun openRow(edit: Activity, row: Int): FragmentActivity {
        // row is a view ID on the edit screen, such as passwordButton, idButton or mailButton, not
        // a position.
        tap(edit.findViewById(row))
        return opened(AccountInputActivity::class.java).get()
    }

    /**
     * The fields live in the fragment tagged "fragment" inside the input screen, not in the
     * activity's own layout. The !! fails the test if that fragment is absent.
     */
    private fun FragmentActivity.type(field: Int, text: String) =
        fragment("fragment")!!.requireView().findViewById<EditText>(field).setText(text)

    /**
     * The save item is found among the decor view's descendants as an ActionMenuItemView with the
     * action_save ID, which is how the toolbar shows the menu item.
     */
    private fun FragmentActivity.save() =
        click(views(window.decorView).first { it is ActionMenuItemView && it.id == R.id.action_save })

    @Test
    fun passwordChangeLetsTheUserLogInWithTheNewPassword() {
        val user = logIn("edit-pw@example.com")
        val edit = openAccountEdit().get()

        val input = openRow(edit, R.id.passwordButton)
        assertEquals(input.getString(R.string.account_password_change), input.title)
        input.type(R.id.passwordEditText, "secret1")
        input.type(R.id.newPasswordEditText, "secret2")
        input.type(R.id.confirmPasswordEditText, "secret2")
        input.save()

        // The server record is checked only after the input screen finishes, which is the sign
        // that the save completed.
        awaitUntil { input.isFinishing }
        assertEquals("secret2", user.password)
        assertEquals("edit-pw@example.com", user.email)
        // A second login with the new password must resolve to the same user ID, so the change
        // reached the server and is not only held in the app.
        assertEquals(user.id, get<AccountRepository>().loginWithEmail("edit-pw@example.com", "secret2").blockingGet()!!.user!!.id)
    }

    @Test
    fun newIdIsSavedAndShownOnTheEditScreen() {
        val user = logIn("edit-id@example.com")
        val controller = openAccountEdit()

        val input = openRow(controller.get(), R.id.idButton)
        input.type(R.id.idEditText, "nok_edit")
        input.save()

        awaitUntil { input.isFinishing }
        assertEquals("nok_edit", user.username)
        // The edit screen is paused and resumed before the check, so the ID text is read after the
        // screen comes back to the front.
        controller.pause().resume()
        assertEquals("nok_edit", controller.get().findViewById<TextView>(R.id.idTextView).text.toString())
    }

    @Test
    fun emailChangeWithAWrongPasswordShowsTheErrorAndKeepsTheEmail() {
        val user = logIn("edit-mail@example.com")
        val edit = openAccountEdit().get()

        val input = openRow(edit, R.id.mailButton)
        assertEquals(input.getString(R.string.account_mail_change), input.title)
        input.type(R.id.mailEditText, "edit-new@example.com")
        input.type(R.id.passwordEditText, "wrong-one")
        input.save()

        // A wrong password must end in an AlertDialog, and the input screen is not waited on to
        // finish.
        awaitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The title is the generic error string followed by the server's error code in
        // parentheses.
        assertEquals(input.getString(R.string.error) + " (-201)", dialog.findViewById<TextView>(R.id.alertTitle)!!.text)
        assertEquals(input.getString(R.string.error_wrong_password_or_email), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        // Both fields keep their old values, so a refused email change leaves the password alone
        // too.
        assertEquals("edit-mail@example.com", user.email)
        assertEquals("secret1", user.password)
    }
}
