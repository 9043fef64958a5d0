/*
 * Handles the inline-reply action on chat notifications. It reads the typed text from the
 * RemoteInput results, checks it against ban words in the local data store, and then either shows
 * the notification again with a warning or sends the text as a chat message through the API. The
 * send runs on the io scheduler and delivers its result on the main thread. Success dismisses the
 * room's notification, while failure posts it again with a failure note and the typed text. The
 * dependencies are injected lazily through Koin.
 */
package com.zalvaza.himabu.fcm

import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import androidx.core.app.RemoteInput
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.api.HimabuApi
import com.zalvaza.himabu.api.response.SendMessageResponse
import com.zalvaza.himabu.cache.RealmDataStore
import com.zalvaza.himabu.format.isBanWord
import com.zalvaza.himabu.model.realm.Message
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

// 通知上からダイレクトリプライするためのBroadcastReceiverクラス。
@TargetApi(Build.VERSION_CODES.N)

class NotificationActionBroadcastReceiver : BroadcastReceiver(), KoinComponent {

    private val api by inject<HimabuApi>()
    private val notificationCreator by inject<NotificationHelper>()
    private val dataStore by inject<RealmDataStore>()

    override fun onReceive(context: Context, intent: Intent) {
        // Only the direct-reply action is handled; any other action is ignored.
        when (intent.action) {
            "ACTION_CHAT_DIRECT_REPLY" -> {
                // Null when the intent carries no remote-input results; the method then does
                // nothing.
                val result: Bundle? = RemoteInput.getResultsFromIntent(intent)

                // Only the text stored under key_text_reply is read; without it the reply is
                // dropped.
                result?.getCharSequence("key_text_reply")?.let { replyText ->
                    val text: String = replyText.toString()
                    val roomId: Long = intent.getLongExtra("extra_room_id", 0L)
                    // A room ID of 0 is treated as missing, since it is the default when the extra
                    // is absent, and the reply is dropped.
                    if (roomId == 0L) return
                    val contentTitle = intent.getStringExtra("extra_content_title")
                    val contentText = intent.getStringExtra("extra_content_text")
                    val icon: Bitmap? = intent.getParcelableExtra("extra_user_icon")
                    // A banned word blocks the send; the notification reappears with the warning
                    // string followed by the user's text, so the reply is not lost.
                    if (text.isBanWord(dataStore, meaning = null)) {
                        notificationCreator.showChatNotification(
                            context,
                            arrayOf(context.getString(R.string.notification_direct_reply_ban_word), text),
                            roomId, contentTitle, contentText, icon
                        )
                    } else {
                        // Sent as a TEXT message, with the three trailing arguments passed as
                        // null.
                        api.sendMessage(roomId, Message.Type.TEXT.apiValue, text, null, null, null)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                ReplySuccessListener(context, roomId),
                                ReplyErrorListener(context, text, roomId, contentTitle, contentText, icon)
                            )
                    }
                }
            }
        }
    }

    /**
     * Declared inner to reach notificationCreator; it dismisses the notification for the room the
     * reply went to.
     */
    private inner class ReplySuccessListener(
        private val context: Context,
        private val roomId: Long
    ) : Consumer<SendMessageResponse> {
        override fun accept(t: SendMessageResponse?) {
            notificationCreator.dismissChatNotification(context, roomId)
        }
    }

    /**
     * Holds the extras that onReceive read, so the notification can be rebuilt after onReceive has
     * returned.
     */
    private inner class ReplyErrorListener(
        private val context: Context,
        private val text: String,
        private val roomId: Long,
        private val title: String?,
        private val content: String?,
        private val icon: Bitmap?
    ) : Consumer<Throwable> {
        /**
         * Posts the notification again with the failure string first and the typed text second.
         */
        override fun accept(t: Throwable?) {
            notificationCreator.showChatNotification(
                context,
                arrayOf(context.getString(R.string.notification_direct_reply_fail), text),
                roomId, checkNotNull(title), checkNotNull(content), icon
            )
        }
    }

    companion object
}
