package com.zalvaza.himabu.account

import android.content.DialogInterface
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.account.activity.LoginActivity
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.setting.activity.AccountSettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** B5: logging out from the account settings screen. */
class LogoutJobTest : AppTest() {

    @Test
    fun logoutItemWipesTheAccountAndOpensTheLoginScreen() {
        server.createAccount("Pim", "other-device", "pim@example.com", "secret1")
        get<AccountRepository>().loginWithEmail("pim@example.com", "secret1").blockingGet()
        assertNotNull(get<AccountManager>().currentUser)

        val activity = launch(AccountSettingActivity::class.java)
        val rows = activity.findViewById<ViewGroup>(ViewIdResources.listLayout).children
        click(rows.first { it.findViewById<TextView>(R.id.textTitle)?.text == activity.getString(R.string.setting_title_logout) })
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.account_logout_alert), confirm.findViewById<TextView>(R.id.alertTitle)!!.text)
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE))

        awaitUntil { shadowOf(activity).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
        assertNull(get<AccountManager>().currentUser)
    }
}
