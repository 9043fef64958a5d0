/*
 * Tests the wake-up reminder alarms that MainActivity arms and cancels. scheduledWakeUps reads the
 * shadow AlarmManager and keeps only the intents with the wake-up action, so other alarms do not
 * count there. The tests check three things. Stopping the home screen schedules an alarm whose
 * receipt posts a notification and schedules the next alarm. Restarting the home screen clears the
 * alarms. Switching the wake-up setting off, after reaching it through settings, leaves no alarms
 * of any kind.
 */
package com.zalvaza.himabu.alarm

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import com.bralevio.himabuThai.R
import com.google.android.material.tabs.TabLayout
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.fcm.NotificationHelper
import com.zalvaza.himabu.main.MainActivity
import com.zalvaza.himabu.setting.activity.AccountSettingActivity
import com.zalvaza.himabu.setting.activity.NotificationSettingActivity
import com.zalvaza.himabu.setting.activity.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** I3: the local wake-up reminder around the home screen. */
class ReminderJobTest : AppTest() {

    /**
     * Read fresh on each use from Robolectric's current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Each alarm's PendingIntent is unwrapped to the Intent it was made from, and only the wake-up
     * action is kept.
     */
    private fun scheduledWakeUps(): List<Intent> =
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .map { shadowOf(it.operation).savedIntent }
            .filter { it.action == "com.zalvaza.himabu.WAKEUP_NOTIFICATION" }

    private fun logIn() {
        val (user, token) = server.createAccount("Pim", "device-Pim")
        get<AccountManager>().login(user.id, token)
    }

    private fun logInAndLeaveTheHomeScreen() {
        logIn()
        // setup followed by pause and stop stands for leaving the home screen, which is the step
        // that arms the reminder.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop()
        idle()
    }

    @Test
    fun homeScreenStopSchedulesAReminderThatOpensTheTimelineAndSchedulesTheNext() {
        logInAndLeaveTheHomeScreen()
        // single fails if leaving the home screen armed no wake-up alarm or more than one.
        val alarm = scheduledWakeUps().single()
        // The first alarm carries the time extra 0. After it fires, the rescheduled alarm must
        // carry 1.
        assertEquals(0, alarm.getIntExtra("time", -1))

        // The receiver is called directly with the scheduled intent, without waiting for the alarm
        // to fire.
        NNAlarmReceiver().onReceive(app, alarm)

        val notification = shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification("WAKEUP", NotificationHelper.NOTIFICATION_ID_WAKEUP.toInt())!!
        // The notification's text, read under the android.text key, must equal the alarm intent's
        // title extra.
        assertEquals(alarm.getStringExtra("title"), notification.extras.getCharSequence("android.text").toString())
        assertEquals(1, scheduledWakeUps().single().getIntExtra("time", -1))
        val tap = shadowOf(notification.contentIntent).savedIntent
        // The tap intent is marked as coming from a local notification. Opening MainActivity with
        // it must select the timeline tab, which is checked below.
        assertTrue(tap.getBooleanExtra(NotificationHelper.IS_FROM_LOCAL_NOTIFICATION, false))
        val home = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        idle()
        assertEquals(MainActivity.Tab.TIMELINE.ordinal, home.findViewById<TabLayout>(R.id.homeTabLayout).selectedTabPosition)
    }

    @Test
    fun comingBackToTheHomeScreenCancelsItsReminders() {
        logIn()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop()
        assertTrue(scheduledWakeUps().isNotEmpty())
        // Restart and resume bring the home screen back to the front, and this must cancel its
        // wake-up alarms.
        home.restart().resume()
        assertTrue(scheduledWakeUps().isEmpty())
    }

    @Test
    fun turningTheSettingOffCancelsTheRemindersArmedOnTheWayToIt() {
        logIn()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The settings menu is tapped while the home screen is still resumed and is stopped only
        // afterwards, so reminders are armed on the way to settings.
        tapMenuItem(home.get(), R.string.setting_title)
        home.pause().stop()
        assertTrue(scheduledWakeUps().isNotEmpty())
        tapSettingRow(opened(SettingActivity::class.java).get(), R.string.account_setting_title)
        tapSettingRow(opened(AccountSettingActivity::class.java).get(), R.string.notification_setting_title)
        val settings = opened(NotificationSettingActivity::class.java).get()
        val wakeUpRow = { settingRow(settings, R.string.notification_when_wake_up) }
        // The settings list fills in the background, so the test polls for the row before tapping
        // its switch.
        awaitUntil { wakeUpRow() != null }
        tap(wakeUpRow()!!.findViewById(R.id.switchSwitch))

        // This checks every scheduled alarm, not only wake-up ones, so any alarm left behind fails
        // the test.
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
    }
}
