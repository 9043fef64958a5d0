/*
 * Follows saving a device-only account with email credentials. The account is created under this
 * device's ID and restored into the app. Settings then opens DataTakeoverActivity, whose email
 * button opens AccountInputActivity in create mode. After the form is filled and saved, the test
 * checks that both screens finish, that the server record and current user carry the new email, ID
 * and password, that a mail went to the new address, and that a fresh email login returns the same
 * user.
 */
package com.zalvaza.himabu.account

import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.view.menu.ActionMenuItemView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.DeviceInfo
import com.zalvaza.himabu.account.activity.AccountInputActivity
import com.zalvaza.himabu.account.activity.DataTakeoverActivity
import com.zalvaza.himabu.interactor.AccountRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.standalone.get

/** B3: an account with no email is saved with an email, an ID and a password, from Settings -> Account settings. */
class SaveAccountJobTest : AppTest() {

    @Test
    fun emailIdAndPasswordAreSavedOnTheServer() {
        val (user, _) = server.createAccount("Nok", get<DeviceInfo>().androidId)
        // blockingGet makes the app hold this account as current before any screen opens.
        get<AccountRepository>().restoreUser(user.id).blockingGet()

        tapSettingRow(openAccountSettingsFromHome(), R.string.setting_title_account_info_save)
        val takeover = opened(DataTakeoverActivity::class.java).get()
        // The email button's label must be the save-with-email text, which marks the screen as
        // reached for an account with no email.
        assertEquals(takeover.getString(R.string.account_save_with_email), takeover.findViewById<TextView>(R.id.buttonMail).text)
        click(takeover.findViewById(R.id.buttonMail))

        val input = opened(AccountInputActivity::class.java).get()
        // The input screen opens in create mode, shown by its title.
        assertEquals(input.getString(R.string.account_id_create), input.title)
        val form = input.fragment("fragment")!!.requireView()
        form.findViewById<EditText>(R.id.mailEditText).setText("saved@example.com")
        form.findViewById<EditText>(R.id.idEditText).setText("nok_th")
        form.findViewById<EditText>(R.id.passwordEditText).setText("secret1")
        click(views(input.window.decorView).first { it is ActionMenuItemView && it.id == R.id.action_save })

        awaitUntil { input.isFinishing }
        // Saving closes the takeover screen as well as the input screen.
        assertTrue(takeover.isFinishing)
        assertEquals("saved@example.com", user.email)
        assertEquals("nok_th", user.username)
        assertEquals("secret1", user.password)
        assertEquals("saved@example.com", get<AccountManager>().currentUser!!.email)
        // sentMails holds pairs whose first element is the recipient address.
        assertTrue(server.sentMails.any { it.first == "saved@example.com" })
        assertEquals(user.id, get<AccountRepository>().loginWithEmail("saved@example.com", "secret1").blockingGet()!!.user!!.id)
    }
}
