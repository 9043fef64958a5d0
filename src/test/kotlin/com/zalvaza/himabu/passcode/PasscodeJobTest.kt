package com.zalvaza.himabu.passcode

import android.widget.TextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.HimabuApplication
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.main.MainActivity
import com.zalvaza.himabu.setting.activity.AccountSettingActivity
import com.zalvaza.himabu.setting.activity.PrivacySettingActivity
import com.zalvaza.himabu.setting.activity.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A4: the passcode is set and changed from the privacy settings; moving between screens does not lock, a start or a return from the background past the timeout does. */
class PasscodeJobTest : AppTest() {

    /** Types [code] on the digit pad; a digit button ignores a second press within a second. */
    private fun enter(lock: PasscodeActivity, code: String) {
        code.forEach { digit ->
            click(views(lock.window.decorView).first { it.id in digitIds && (it as TextView).text == digit.toString() })
        }
        idleFor(1200)
    }

    private fun row(screen: PrivacySettingActivity, title: Int) = settingRow(screen, title)!!

    @Test
    fun passcodeIsSetChangedAndGuardsEveryReturnAndStart() {
        val (user, token) = server.createAccount("Lek", "device-passcode")
        get<AccountManager>().login(user.id, token)
        val prefs = get<AppPreferences>()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
        tapMenuItem(home.get(), R.string.setting_title)
        val settings = opened(SettingActivity::class.java)
        tapSettingRow(settings.get(), R.string.account_setting_title)
        val account = opened(AccountSettingActivity::class.java)
        tapSettingRow(account.get(), R.string.privacy_setting_title)
        var privacy = opened(PrivacySettingActivity::class.java)
        listOf(home, settings, account).forEach { it.pause().stop() }

        tap(row(privacy.get(), R.string.privacy_passcode).findViewById(R.id.switchSwitch))
        val setLock = opened(PasscodeActivity::class.java)
        privacy.pause().stop()
        enter(setLock.get(), "1234")
        enter(setLock.get(), "1234")
        assertTrue(setLock.get().isFinishing && prefs.passcodeEnabled)
        assertEquals("1234", prefs.passcode)
        setLock.pause().also { privacy.restart().resume() }.stop().destroy()

        // a while later, moving between screens does not lock: Back to the account settings, then in again
        clockOffset += 10_000
        privacy.pause().also { account.restart().resume() }.stop().destroy()
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        idleFor(100)
        tapSettingRow(account.get(), R.string.privacy_setting_title)
        privacy = opened(PrivacySettingActivity::class.java)
        account.pause().stop()
        tap(row(privacy.get(), R.string.passcode_change))
        val changeLock = opened(PasscodeActivity::class.java)
        privacy.pause().stop()
        enter(changeLock.get(), "1234")
        enter(changeLock.get(), "5678")
        // a repeat that does not match starts over from the current passcode, and the title asks for it
        enter(changeLock.get(), "9870")
        assertEquals(changeLock.get().getString(R.string.passcode_enter_old), changeLock.get().findViewById<TextView>(ViewIdResources.textView).text)
        enter(changeLock.get(), "1234")
        enter(changeLock.get(), "5678")
        enter(changeLock.get(), "5678")
        assertTrue(changeLock.get().isFinishing)
        assertEquals("5678", prefs.passcode)
        changeLock.pause().also { privacy.restart().resume() }.stop().destroy()

        // the app goes to the background for longer than the timeout and comes back
        privacy.pause().stop()
        clockOffset += 6_000
        privacy.restart()
        val lock = opened(PasscodeActivity::class.java)
        enter(lock.get(), "9012")
        assertEquals(lock.get().getString(R.string.passcode_error_invalid),
            lock.get().findViewById<TextView>(ViewIdResources.errorTextView).text)

        lock.get().onBackPressed()
        lock.get().onSupportNavigateUp()
        lock.pause().stop().destroy()
        while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) Unit
        privacy.stop().restart()
        val lockAgain = opened(PasscodeActivity::class.java)
        enter(lockAgain.get(), "5678")
        assertTrue(lockAgain.get().isFinishing)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)

        // a start: HimabuApplication.onCreate's passcode check, then the first screen
        HimabuApplication::class.java.getDeclaredMethod("checkPasscode").apply { isAccessible = true }
            .invoke(RuntimeEnvironment.getApplication())
        Robolectric.buildActivity(MainActivity::class.java).setup()
        opened(PasscodeActivity::class.java)
    }

    companion object {
        private val digitIds = setOf(ViewIdResources.button0, ViewIdResources.button1, ViewIdResources.button2,
            ViewIdResources.button3, ViewIdResources.button4, ViewIdResources.button5, ViewIdResources.button6,
            ViewIdResources.button7, ViewIdResources.button8, ViewIdResources.button9)
    }
}
