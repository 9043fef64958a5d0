/*
 * Schedules four separate chains of wake-up alarms (hima, discover, following, group). Each alarm
 * is a one-shot RTC_WAKEUP alarm that broadcasts to NNAlarmReceiver after a delay chosen by a step
 * index. Each kind has its own request code and action, so its PendingIntent can be rebuilt later
 * with blank extras to cancel it. A schedule call first cancels the pending alarm of its kind. It
 * then returns if the step is past the end of that kind's delay table, and otherwise sets a new
 * alarm carrying the title text and the step. The receiver calls back with step + 1 when an alarm
 * fires, so each chain walks its table once and stops; the preference flag gates every kind, and
 * the current user's state also gates discover, following and group.
 */
package com.zalvaza.himabu.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.format.toHtml
import app.qr.util.LogConfig
import app.qr.util.TimeUtils
import java.util.concurrent.TimeUnit

class NNAlarmManager constructor(private val prefs : AppPreferences, private val account : AccountManager) {

    // Delays in minutes, indexed by the alarm's "time" step
    private val himaDelays = longArrayOf(
        TimeUnit.DAYS.toMinutes(20),
        TimeUnit.DAYS.toMinutes(10),
    )

    /**
     * Discover steps 0..3 wait 1, 2, 4 and 7 days from the moment each step is scheduled.
     */
    private val discoverDelays = longArrayOf(
        TimeUnit.DAYS.toMinutes(1),
        TimeUnit.DAYS.toMinutes(2),
        TimeUnit.DAYS.toMinutes(4),
        TimeUnit.DAYS.toMinutes(7),
    )

    /**
     * Following steps 0..2 wait 2, 3 and 5 days.
     */
    private val followDelays = longArrayOf(
        TimeUnit.DAYS.toMinutes(2),
        TimeUnit.DAYS.toMinutes(3),
        TimeUnit.DAYS.toMinutes(5),
    )

    /**
     * Group delays are plain minutes, 20 then 40, because this chain only runs during the
     * account's first day.
     */
    private val groupDelays = longArrayOf(
        20,
        40
    )

    /**
     * Cancels any pending discover alarm and, if the step is in range, sets the next one; time is
     * the index into discoverDelays.
     */
    fun scheduleDiscover(context: Context, time : Int) {
        // With no signed-in user this returns at once, with no cancel and no new alarm.
        val user = account.currentUser ?: return
        // Discover applies only below 10 followings, and scheduleFollowing only at 10 or more, so
        // for a given user state at most one of these two chains sets an alarm.
        if (prefs.wakeupNotificationEnabled && user.followingsCount < 10) {
            // The cancel runs before the range check, so a step past the table ends the chain and
            // leaves no discover alarm pending.
            cancelDiscover(context)
            if (time > discoverDelays.size - 1) return
            if (LogConfig.level >= 2) {
                Log.d(LogConfig.tag + "." + LogConfig.tagFor(this), "${Thread.currentThread().name} Create alarm requestCode: $REQUEST_CODE_DISCOVER")
            }
            val title1 = listOf(
                R.string.alarm_title_discover_1,
                R.string.alarm_title_discover_2,
                R.string.alarm_title_discover_3,
                R.string.alarm_title_discover_4,
                R.string.alarm_title_discover_5
            )
            val title2 = listOf(
                R.string.alarm_title_discover_6,
                R.string.alarm_title_discover_7
            )
            // Steps 0 and 1 draw from the five-title pool and steps 2 and 3 from the two-title
            // pool; the chosen resource id is turned into text only below.
            val title = if (time == 0 || time == 1) title1.random() else title2.random()
            val alarmService = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Example: time = 2 reads 4 days = 5760 minutes, which becomes 345,600,000 ms added to
            // the current time.
            val delays = TimeUnit.MINUTES.toMillis(discoverDelays[time])
            val triggerTime = TimeUtils.currentMillis() + delays
            // RTC_WAKEUP fires at wall-clock triggerTime and wakes the device; the step travels in
            // the intent so the receiver can schedule the next one.
            alarmService.set(
                AlarmManager.RTC_WAKEUP, triggerTime,
                discoverIntent(context,  context.getString(title).toHtml(), time)
            )
        }
    }

    fun scheduleFollowing(context: Context, time : Int) {
        val user = account.currentUser
        // A null user skips the whole block, which matters because the titles below read the
        // user's nickname.
        if (prefs.wakeupNotificationEnabled && user != null && user.followingsCount >= 10) {
            cancelFollowing(context)
            if (time > followDelays.size - 1) return
            if (LogConfig.level >= 2) {
                Log.d(LogConfig.tag + "." + LogConfig.tagFor(this), "${Thread.currentThread().name} Create alarm requestCode: $REQUEST_CODE_FOLLOW")
            }
            // Two of the three step-0 titles format the nickname into the string.
            val title1 = listOf(
                context.getString(R.string.alarm_title_follow_1),
                context.getString(R.string.alarm_title_follow_2, user.nickname),
                context.getString(R.string.alarm_title_follow_3, user.nickname)
            )
            val title2 = listOf(
                context.getString(R.string.alarm_title_follow_4),
                context.getString(R.string.alarm_title_follow_5)
            )
            // Only step 0 uses the first pool; steps 1 and 2 pick from the second.
            val title = if (time == 0) title1.random() else title2.random()
            val alarmService = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val delays = TimeUnit.MINUTES.toMillis(followDelays[time])
            val triggerTime = TimeUtils.currentMillis() + delays
            alarmService.set(
                AlarmManager.RTC_WAKEUP, triggerTime,
                followingIntent(context,  title.toHtml(), time)
            )
        }
    }

    fun scheduleGroup(context: Context, time : Int) {
        val user = account.currentUser
        // Group reminders run only for users in no group whose createdAt (seconds) is less than
        // 86,400 seconds ago. Once that day has passed, a call neither cancels nor sets anything.
        if (prefs.wakeupNotificationEnabled && user != null && user.groupsUsersCount < 1
            && TimeUtils.currentSeconds() - user.createdAt < TimeUnit.DAYS.toSeconds(1)
        ) {
            if (LogConfig.level >= 2) {
                Log.d(
                    LogConfig.tag + "." + LogConfig.tagFor(this),
                    "${Thread.currentThread().name} This user created before ${TimeUnit.SECONDS.toMinutes(TimeUtils.currentSeconds() - user.createdAt)} mins ago"
                )
            }
            cancelGroup(context)
            // Step 0 waits 20 minutes, step 1 waits 40 more, and step 2 only cancels.
            if (time > groupDelays.size - 1) return
            if (LogConfig.level >= 2) {
                Log.d(LogConfig.tag + "." + LogConfig.tagFor(this), "${Thread.currentThread().name} Create alarm requestCode: $REQUEST_CODE_GROUP")
            }
            val title =
                if (time == 0) context.getString(R.string.alarm_title_first_group_1)
                else context.getString(R.string.alarm_title_first_group_2)
            val alarmService = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val delays = TimeUnit.MINUTES.toMillis(groupDelays[time])
            val triggerTime = TimeUtils.currentMillis() + delays
            alarmService.set(
                AlarmManager.RTC_WAKEUP, triggerTime,
                groupIntent(context, title.toHtml(), time)
            )
        }
    }

    fun scheduleHima(context: Context, time : Int) {
        // Hima alarms depend only on the preference, not on the signed-in user.
        if (prefs.wakeupNotificationEnabled) {
            cancelHima(context)
            // Step 0 fires after 20 days (28,800 minutes), step 1 after 10 more days, and step 2
            // stops the chain.
            if (time > himaDelays.size - 1) return
            if (LogConfig.level >= 2) {
                Log.d(LogConfig.tag + "." + LogConfig.tagFor(this), "${Thread.currentThread().name} Create alarm requestCode: $REQUEST_CODE_HIMA")
            }
            val title = context.getString(R.string.alarm_title_hima)
            val alarmService = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val delays = TimeUnit.MINUTES.toMillis(himaDelays[time])
            val triggerTime = TimeUtils.currentMillis() + delays
            alarmService.set(
                AlarmManager.RTC_WAKEUP, triggerTime,
                himaIntent(context, title.toHtml(), time)
            )
        }
    }

    /**
     * Rebuilds the PendingIntent with empty text and step 0. PendingIntent matching ignores
     * extras, so the request code and action alone find the pending hima alarm; the other cancel
     * methods rely on the same rule.
     */
    fun cancelHima(context: Context) {
        if (LogConfig.level >= 2) {
            Log.d(LogConfig.tag + "." + LogConfig.tagFor(this), "${Thread.currentThread().name} Cancel alarm requestCode: $REQUEST_CODE_HIMA")
        }
        val alarmService = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        himaIntent(context, "", 0)?.let { alarmService.cancel(it) }
    }

    fun cancelGroup(context: Context) {
        if (LogConfig.level >= 2) {
            Log.d(LogConfig.tag + "." + LogConfig.tagFor(this), "${Thread.currentThread().name} Cancel alarm requestCode: $REQUEST_CODE_GROUP")
        }
        val alarmService = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        groupIntent(context, "", 0)?.let { alarmService.cancel(it) }
    }

    private fun himaIntent(context: Context, text : String, time : Int) : PendingIntent? {
        return createPendingIntent(context, REQUEST_CODE_HIMA, "com.zalvaza.himabu.WAKEUP_NOTIFICATION", text, time)
    }

    fun cancelFollowing(context: Context) {
        if (LogConfig.level >= 2) {
            Log.d(LogConfig.tag + "." + LogConfig.tagFor(this), "${Thread.currentThread().name} Cancel alarm requestCode: $REQUEST_CODE_FOLLOW")
        }
        val alarmService = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        followingIntent(context, "", 0)?.let { alarmService.cancel(it) }
    }

    fun cancelDiscover(context: Context) {
        if (LogConfig.level >= 2) {
            Log.d(LogConfig.tag + "." + LogConfig.tagFor(this), "${Thread.currentThread().name} Cancel alarm requestCode: $REQUEST_CODE_DISCOVER")
        }
        val alarmService = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        discoverIntent(context, "", 0)?.let { alarmService.cancel(it) }
    }

    private fun groupIntent(context: Context, text : String, time : Int) : PendingIntent? {
        return createPendingIntent(context, REQUEST_CODE_GROUP, "com.zalvaza.himabu.ACTION_LOCAL_NOTIFICATION_GROUP", text, time)
    }

    private fun followingIntent(context: Context, text : String, time : Int) : PendingIntent? {
        return createPendingIntent(context, REQUEST_CODE_FOLLOW, "com.zalvaza.himabu.ACTION_LOCAL_NOTIFICATION_FOLLOWING_TIMELINE", text, time)
    }

    private fun discoverIntent(context: Context, text : String, time : Int) : PendingIntent? {
        return createPendingIntent(context, REQUEST_CODE_DISCOVER, "com.zalvaza.himabu.ACTION_LOCAL_NOTIFICATION_DISCOVER", text, time)
    }

    /**
     * All four kinds target NNAlarmReceiver explicitly. FLAG_UPDATE_CURRENT makes an existing
     * matching PendingIntent take the new title and step extras instead of keeping the old ones.
     */
    private fun createPendingIntent(context: Context, requestCode : Int, action : String, text : String, time : Int) : PendingIntent? {
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            Intent(context, NNAlarmReceiver::class.java).setAction(action)
                .putExtra("title", text).putExtra("time", time),
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * Distinct request codes keep the four alarm kinds from replacing or cancelling one another.
     */
    companion object {
        private const val REQUEST_CODE_HIMA = 111
        private const val REQUEST_CODE_GROUP = 666
        private const val REQUEST_CODE_FOLLOW = 555
        private const val REQUEST_CODE_DISCOVER = 444
    }

}
