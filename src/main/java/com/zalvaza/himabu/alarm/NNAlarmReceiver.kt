/*
 * Handles the alarms set by NNAlarmManager: it advances the chain that fired and shows a
 * notification for it. The intent action chooses both which schedule method runs and the
 * notification type, and the title extra becomes the message.
 */
package com.zalvaza.himabu.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.zalvaza.himabu.call.CallManager
import com.zalvaza.himabu.fcm.NotificationHelper
import com.google.gson.JsonObject
import app.qr.util.LogConfig
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class NNAlarmReceiver : BroadcastReceiver(), KoinComponent {

    /**
     * These are resolved lazily through Koin on first use inside onReceive.
     */
    private val alarmManager : NNAlarmManager by inject()
    private val callManager : CallManager by inject()
    private val notificationCreator : NotificationHelper by inject()

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        val text = intent.getStringExtra("title")
        // A value of -1 means the intent carried no step, which skips rescheduling but still shows
        // the notification.
        val time = intent.getIntExtra("time", -1)
        if (LogConfig.level >= 2) {
            Log.d(LogConfig.tag + "." + LogConfig.tagFor(this), "${Thread.currentThread().name} Action: $action")
        }
        if (LogConfig.level >= 1) {
            Log.e(LogConfig.tag + "." + LogConfig.tagFor(this), "${Thread.currentThread().name} Text: $text")
        }
        val type = when (action) {
            "com.zalvaza.himabu.WAKEUP_NOTIFICATION" -> {
                // The schedule call cancels this kind's alarm and sets step time + 1, or only
                // cancels when time + 1 is past the table. For example, hima step 1 leads to
                // scheduleHima(2), which ends the chain.
                if (time > -1) {
                    // reschedule alarm with next time
                    alarmManager.scheduleHima(context, time + 1)
                }
                "wakeup"
            }
            "com.zalvaza.himabu.ACTION_LOCAL_NOTIFICATION_DISCOVER" -> {
                if (time > -1) {
                    alarmManager.scheduleDiscover(context, time + 1)
                }
                "local_action_discover"
            }
            "com.zalvaza.himabu.ACTION_LOCAL_NOTIFICATION_FOLLOWING_TIMELINE" -> {
                if (time > -1) {
                    alarmManager.scheduleFollowing(context, time + 1)
                }
                "local_action_following_timeline"
            }
            "com.zalvaza.himabu.ACTION_LOCAL_NOTIFICATION_GROUP" -> {
                if (time > -1) {
                    alarmManager.scheduleGroup(context, time + 1)
                }
                "local_action_group"
            }
            else -> null
        }
        // An unrecognized action yields a null type, so no notification is shown.
        type?.let {
            notificationCreator.showNotification(
                context, callManager, JsonObject().apply {
                    addProperty("type", it)
                    addProperty("message", text)
                }
            )
        }
    }
}
