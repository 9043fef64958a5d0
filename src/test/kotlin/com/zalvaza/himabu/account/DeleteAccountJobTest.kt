/*
 * Covers account deletion from the data deletion settings screen. confirmDeletion logs in, reaches
 * DataDeletionSettingActivity from the home screen, taps the delete row and accepts the
 * confirmation dialog. The tests then poll for the next dialog by its title, because the
 * confirmation dialog stays the latest one until another is shown. In the success case the server
 * loses the user, the app's current user is cleared, and dismissing the done dialog starts
 * LoginActivity exactly once. In the failure case the server's minimum account age blocks deletion
 * and the account stays on both sides.
 */
package com.zalvaza.himabu.account

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.account.activity.LoginActivity
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.setting.activity.DataDeletionSettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** B6: deleting the account from Settings -> Account settings -> Data deletion while the home screen lives. */
class DeleteAccountJobTest : AppTest() {

    /**
     * These read the title and message views of an AlertDialog as strings. Each gives null when
     * its view is missing.
     */
    private val AlertDialog.title get() = findViewById<TextView>(R.id.alertTitle)?.text?.toString()
    private val AlertDialog.message get() = findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** Logs [email] in, opens the screen and confirms "delete the account". */
    private fun confirmDeletion(email: String): DataDeletionSettingActivity {
        // The account must already exist on the server under this email with the password secret1.
        get<AccountRepository>().loginWithEmail(email, "secret1").blockingGet()
        tapSettingRow(openAccountSettingsFromHome(), R.string.setting_title_data_deletion)
        val activity = opened(DataDeletionSettingActivity::class.java).get()
        tapSettingRow(activity, R.string.data_deletion_delete_account)
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.account_delete_before_title), confirm.title)
        // Accepting the confirmation starts the deletion. The outcome appears later as a different
        // dialog.
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE))
        return activity
    }

    /**
     * Only a dialog that is still showing and carries this exact title matches, so the
     * confirmation dialog or a dismissed one is never taken.
     */
    private fun latestDialogTitled(title: String): AlertDialog? =
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && it.title == title }

    @Test
    fun deletingRemovesTheAccountAndOpensTheLoginScreenOnce() {
        val (user, _) = server.createAccount("Dao", "other-device", "dao@example.com", "secret1")

        val activity = confirmDeletion("dao@example.com")

        val afterTitle = activity.getString(R.string.account_delete_after_title)
        awaitUntil { latestDialogTitled(afterTitle) != null }
        val done = latestDialogTitled(afterTitle)!!
        assertEquals(activity.getString(R.string.account_delete_after_message), done.message)
        // The server's user map is read while holding the server's monitor.
        assertTrue(synchronized(server) { user.id !in server.users })
        assertNull(get<AccountManager>().currentUser)
        click(done.getButton(DialogInterface.BUTTON_POSITIVE))

        val app = shadowOf(RuntimeEnvironment.getApplication())
        awaitUntil { app.peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
        // Running another 500 ms gives any second start of LoginActivity time to be queued, so the
        // next line can check that there was exactly one.
        idleFor(500)
        // Each call to nextStartedActivity removes the intent it returns and gives null once the
        // queue is empty, so generateSequence drains the whole queue.
        assertEquals(listOf(LoginActivity::class.java.name), generateSequence { app.nextStartedActivity }.map { it.component!!.className }.toList())
    }

    @Test
    fun aNewAccountIsKeptAndTheErrorShown() {
        val (user, _) = server.createAccount("Dao", "other-device", "dao2@example.com", "secret1")
        // An age limit of 3600 seconds makes the account just created too new to delete. The
        // finally block sets it back to 0 so the limit does not outlive this test.
        server.minAccountAgeForDeletionSeconds = 3600
        try {
            val activity = confirmDeletion("dao2@example.com")

            // The refusal is expected under the generic error string with -26 in parentheses.
            val errorTitle = activity.getString(R.string.error) + " (-26)"
            awaitUntil { latestDialogTitled(errorTitle) != null }
            assertEquals(activity.getString(R.string.error_cannot_delete_new_user), latestDialogTitled(errorTitle)!!.message)
            assertTrue(synchronized(server) { user.id in server.users })
            // The session still belongs to the same user after the refusal.
            assertEquals(user.id, get<AccountManager>().currentUser!!.id)
        } finally {
            server.minAccountAgeForDeletionSeconds = 0
        }
    }
}
