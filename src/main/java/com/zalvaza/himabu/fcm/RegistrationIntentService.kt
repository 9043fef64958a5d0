/*
 * For a signed-in user, fetches the current FCM token, hands it to Repro and the backend and
 * subscribes to the fixed topics. It then sends a local "registrationComplete" broadcast. Token
 * work runs in an asynchronous success listener, so the broadcast can go out before the token has
 * been sent.
 */
package com.zalvaza.himabu.fcm

import android.app.IntentService
import android.app.Notification
import android.content.Intent
import android.os.Build
import android.util.Log
import app.imageloader.ignoreResult
import app.qr.util.LogConfig
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.zalvaza.himabu.DeviceInfo
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.api.HimabuApi
import io.repro.android.Repro
import org.koin.android.ext.android.inject

class RegistrationIntentService() : IntentService("RegIntentService") {
  private val api: HimabuApi by inject<HimabuApi>()
  private val device: DeviceInfo by inject<DeviceInfo>()
  private val account: AccountManager by inject<AccountManager>()

  override fun onCreate() {
    super.onCreate()
    // From Android O on, a service started with startForegroundService must call startForeground
    // soon after starting, or the system stops the app.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val notification = Notification.Builder(this, "channel_others").build()
      startForeground(1, notification)
    }
  }

  override fun onHandleIntent(intent: Intent?) {
    // With no signed-in user, no token is sent and no broadcast is sent either.
    if (account.currentUser == null) return
    try {
      // The try block only catches errors raised while starting the request, not errors inside the
      // listener.
      FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { instanceIdResult ->
        val token = instanceIdResult.token
        if (LogConfig.level >= Log.VERBOSE) Log.d("${LogConfig.tag}.${LogConfig.tagFor(this@RegistrationIntentService)}", "${Thread.currentThread().name} FCM Registration Token: $token")

        Repro.setPushRegistrationID(token)
        sendToken(token)

        val messaging = FirebaseMessaging.getInstance()
        topics.forEach {
          messaging.subscribeToTopic(it)
        }
      }
    } catch (e: Exception) {
      if (LogConfig.level >= Log.VERBOSE) Log.d("${LogConfig.tag}.${LogConfig.tagFor(this@RegistrationIntentService)}", "${Thread.currentThread().name} Failed to complete token refresh" + e.message)
    }
    val registrationComplete = Intent("registrationComplete")
    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete)
  }

  /**
   * The result is ignored and errors go to an empty handler, so a failed upload is not retried
   * here.
   */
  private fun sendToken(token: String) {
    api.sendToken(token, "android", device.androidId)
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .subscribe({}, {})
        .ignoreResult()
  }

  companion object {
    /**
     * Every topic here is subscribed again on each successful registration.
     */
    private val topics = arrayOf("global")
  }
}
