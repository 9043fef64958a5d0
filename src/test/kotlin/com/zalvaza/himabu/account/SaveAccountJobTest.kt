package com.zalvaza.himabu.account

import android.app.Activity
import android.view.View
import android.view.ViewGroup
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
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** B3: an account with no email is saved with an email, an ID and a password. */
class SaveAccountJobTest : AppTest() {

    @Test
    fun emailIdAndPasswordAreSavedOnTheServer() {
        val (user, _) = server.createAccount("Nok", get<DeviceInfo>().androidId)
        get<AccountRepository>().restoreUser(user.id).blockingGet()

        // What the account settings' save item (AccountEditItem) opens for a user with no email.
        val app = RuntimeEnvironment.getApplication()
        val takeover = Robolectric.buildActivity(DataTakeoverActivity::class.java, DataTakeoverActivity.createIntent(app, true))
            .setup().get().also { idle() }
        assertEquals(takeover.getString(R.string.account_save_with_email), takeover.findViewById<TextView>(R.id.buttonMail).text)
        click(takeover.findViewById(R.id.buttonMail))

        val next = shadowOf(app).nextStartedActivity
        assertEquals(AccountInputActivity::class.java.name, next.component!!.className)
        val input = Robolectric.buildActivity(AccountInputActivity::class.java, next).setup().get().also { idle() }
        assertEquals(input.getString(R.string.account_id_create), input.title)
        val form = input.fragment("fragment")!!.requireView()
        form.findViewById<EditText>(R.id.mailEditText).setText("saved@example.com")
        form.findViewById<EditText>(R.id.idEditText).setText("nok_th")
        form.findViewById<EditText>(R.id.passwordEditText).setText("secret1")
        click(saveButton(input))

        awaitUntil { input.isFinishing }
        assertTrue(takeover.isFinishing)
        assertEquals("saved@example.com", user.email)
        assertEquals("nok_th", user.username)
        assertEquals("secret1", user.password)
        assertEquals("saved@example.com", get<AccountManager>().currentUser!!.email)
        assertTrue(server.sentMails.any { it.first == "saved@example.com" })
        assertEquals(user.id, get<AccountRepository>().loginWithEmail("saved@example.com", "secret1").blockingGet()!!.user!!.id)
    }

    private fun saveButton(activity: Activity): View =
        findAll(activity.window.decorView).first { it is ActionMenuItemView && it.id == R.id.action_save }

    private fun findAll(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { findAll(g.getChildAt(it)) } } ?: emptyList())
}
