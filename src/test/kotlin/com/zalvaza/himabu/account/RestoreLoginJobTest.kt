/*
 * Checks that LoginActivity offers to restore the account registered with this device's ID. The
 * test fixes the ANDROID_ID and creates a server account under DeviceInfo's androidId. It waits
 * for the activity's private users list to fill, then opens the login dialog, checks that the
 * restore group shows the nickname, and taps restore. It expects MainActivity to start with that
 * user as the current user.
 */
package com.zalvaza.himabu.account

import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.DeviceInfo
import com.zalvaza.himabu.account.activity.LoginActivity
import com.zalvaza.himabu.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** B2: logging in again by restoring the account this device signed up with. */
class RestoreLoginJobTest : AppTest() {

    @Test
    fun restoreButtonLogsInAsThisDevicesAccount() {
        // ANDROID_ID is set first so that DeviceInfo reports this known value when the account is
        // created on the next line.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "restore-device-1")
        val (user, _) = server.createAccount("Malee", get<DeviceInfo>().androidId)

        val activity = launch(LoginActivity::class.java)
        // The device's accounts arrive in the background; the login dialog gets the list as it is on tap.
        val users = LoginActivity::class.java.getDeclaredField("users").apply { isAccessible = true }
        // users is private, so it is read by reflection. Tapping before the list fills would open
        // the dialog without the restore option.
        awaitUntil { (users.get(activity) as List<*>).isNotEmpty() }
        click(activity.findViewById(R.id.textLogin))
        val dialog = activity.fragment("login_dialog")!!.requireView()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.groupRestoreLogin).visibility)
        assertEquals("Malee", dialog.findViewById<TextView>(R.id.textRestoreUserNickname).text)
        // Restoring needs no email or password, only the account tied to this device.
        click(dialog.findViewById(R.id.buttonRestoreLogin))

        awaitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(user.id, get<AccountManager>().currentUser!!.id)
    }
}
