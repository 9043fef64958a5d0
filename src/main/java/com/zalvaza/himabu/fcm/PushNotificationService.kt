/*
 * Receives Firebase Cloud Messaging messages, logs them at verbose level and lets the Repro SDK
 * claim its own pushes. It turns any other message into one JsonObject and passes it, with the
 * call manager, to the notification helper. A token refresh only starts the registration service,
 * which then does the token work.
 */
package com.zalvaza.himabu.fcm

import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import app.qr.util.LogConfig
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.zalvaza.himabu.call.CallManager
import io.repro.android.Repro
import org.koin.android.ext.android.inject

class PushNotificationService : FirebaseMessagingService() {
    private val callManager by inject<CallManager>()
    private val notificationCreator by inject<NotificationHelper>()

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (LogConfig.level >= Log.VERBOSE) Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} From: ${remoteMessage.from}")
        if (LogConfig.level >= Log.VERBOSE) Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} To: ${remoteMessage.to}")
        if (LogConfig.level >= Log.VERBOSE) Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} Type: ${remoteMessage.messageType}")
        if (LogConfig.level >= Log.VERBOSE) Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} Message: ${remoteMessage.data}")

        // handle repro push notification
        if (!Repro.applicationShouldHandlePushNotification(this, remoteMessage.data)) {
            if (LogConfig.level >= Log.VERBOSE) Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} Ignore push notification: it will be handled by SDK")
            return
        }

        val data = remoteMessage.data
        // A "default" entry carries the whole payload as JSON text and is used as is; otherwise a
        // payload is built from the notification block and the data map.
        val jsonData = data["default"]
        val payload = if (jsonData != null) {
            // asJsonObject throws if the JSON is valid but not an object, for example an array or
            // a bare string.
            Gson().fromJson(jsonData, JsonElement::class.java).asJsonObject
        } else {
            val notification = remoteMessage.notification
            val payload = JsonObject()
            notification?.title?.let { payload.addProperty("title", it) }
            notification?.body?.let { payload.addProperty("message", it) }
            // group_id wins over type: a message carrying both becomes "group_post" with its
            // group_id, and its own type is dropped.
            if (data.containsKey("group_id")) {
                payload.addProperty("type", "group_post")
                payload.addProperty("group_id", data["group_id"])
            } else if (data.containsKey("type")) {
                payload.addProperty("type", data["type"])
            }
            payload
        }

        // Both branches yield a JsonObject, possibly empty if the message had no title, body,
        // group_id or type.
        notificationCreator.showNotification(this, callManager, payload)
    }

    /**
     * The new token is not used here; the registration service reads the current token itself. It
     * is started as a foreground service so that it can run while the app is in the background.
     */
    override fun onNewToken(token: String) {
        ContextCompat.startForegroundService(this, Intent(this, RegistrationIntentService::class.java))
    }
}
