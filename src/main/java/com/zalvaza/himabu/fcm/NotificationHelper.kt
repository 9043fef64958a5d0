/*
 * Turns push payloads and call events into Android notifications and the screens they open.
 * showNotification parses the JSON into a NotificationPayload, maps its type string to a
 * NotificationType, starts a WebRTC call when needed, drops suppressed types, then picks a
 * channel, sound, icon, id and tap target for the type and posts the notification under a tag
 * equal to the type name. After posting, it sets the unread flag and posts a TypeHolder event.
 * Incoming, missed and call-back notifications share the pair (NOTIFICATION_TAG_CALL, 0), so each
 * replaces the other and one dismiss removes whichever is shown. Chat notifications use the
 * MESSAGE tag and the room id, which lets showChatNotification and dismissChatNotification reach
 * the one showNotification posted.
 */
package com.zalvaza.himabu.fcm

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import app.imageloader.DefaultImageLoader
import app.imageloader.ignoreResult
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.analytic.AnalyticsManager
import com.zalvaza.himabu.cache.RealmStore
import com.zalvaza.himabu.call.CallManager
import com.zalvaza.himabu.call.activity.CallActivity
import com.zalvaza.himabu.call.activity.TwilioVideoCallActivity
import com.zalvaza.himabu.call.activity.VideoCallActivity
import com.zalvaza.himabu.chat.activity.ChatActivity
import com.zalvaza.himabu.event.TypeHolder
import com.zalvaza.himabu.follow.activity.FollowRequestActivity
import com.zalvaza.himabu.group.activity.GroupActivity
import com.zalvaza.himabu.group.activity.GroupInfoActivity
import com.zalvaza.himabu.group.activity.GroupMemberActivity
import com.zalvaza.himabu.interactor.ChatRoomRepository
import com.zalvaza.himabu.main.MainActivity
import com.zalvaza.himabu.post.activity.ConversationActivity
import com.zalvaza.himabu.post.activity.PostLikeActivity
import com.zalvaza.himabu.profile.activity.ProfileActivity
import com.zalvaza.himabu.review.activity.ReviewActivity
import com.zalvaza.himabu.search.SearchActivity
import com.zalvaza.himabu.util.FragmentArgs
import com.zalvaza.himabu.vip.VipActivity
import com.google.gson.JsonObject
import de.greenrobot.event.EventBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.realm.RealmObject
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.color as getCompatColor

/**
 * Holds no mutable state of its own; the unread flag lives in prefs, and the chat room lookups go
 * through chatInteractor and dataStore.
 */
class NotificationHelper constructor(private val prefs: AppPreferences,
                                     private val dataStore: RealmStore<RealmObject>,
                                     private val account: AccountManager,
                                     private val chatInteractor: ChatRoomRepository,
                                     private val imageLoader: DefaultImageLoader) {
    /**
     * The underscore naming policy maps snake_case JSON keys to camelCase fields, for example
     * user_icon to userIcon and room_url to roomUrl. Keys absent from the JSON leave their fields
     * at the payload's defaults.
     */
    private val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()

    /**
     * A null or empty URL skips the loader and returns null, so the notification is posted without
     * a large icon.
     */
    private fun loadUserIcon(payload: NotificationPayload, context: Context): Bitmap? {
        return payload.userIcon?.takeIf { it.isNotEmpty() }
                ?.let {
                    // The loader returns the bitmap directly, so showNotification waits for it
                    // before the notification is built. The size is 100 dp converted to pixels for
                    // the current screen density.
                    imageLoader.getBitmapFromUrl(it, true, context.dpToPx(100f))
                }
    }

    /**
     * Call handling runs before the display filter on purpose: a WEBRTC_CALL payload starts the
     * call through callManager even though shouldShowNotification then stops it from appearing as
     * a notification.
     */
    fun showNotification(context: Context, callManager: CallManager, json: JsonObject) {
        val payload = gson.fromJson(json, NotificationPayload::class.java)
        val type = getNotificationType(payload)
        // For any type other than WEBRTC_CALL this returns at once without doing anything.
        handleIncomingCall(callManager, payload, type)
        // When the notification is suppressed, markUnreadNotification and the EventBus post
        // further down are skipped as well.
        if (shouldShowNotification(payload, type).not()) {
            return
        }

        // The tag is the enum name, for example "MESSAGE", so the same numeric id can be reused
        // across types without one notification overwriting another.
        val tag = type.name
        val content = payload.message ?: ""
        // Without a title in the payload, the application's label is shown.
        val title = payload.title ?: context.getString(context.applicationInfo.labelRes)
        val builder = NotificationCompat.Builder(context, getChannelId(type))
                .setSmallIcon(R.drawable.ic_pushnotification)
                .setContentTitle(title)
                .setContentText(content)
        // BigTextStyle lets long messages expand instead of being cut off to one line.
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(content))
        builder.setSound(getSoundUri(payload, context))
                .setAutoCancel(true)
                .setColor(context.getCompatColor(R.color.primary))

        val userIcon = loadUserIcon(payload, context)
        if (userIcon != null) {
            builder.setLargeIcon(userIcon)
        }

        // Grouping by tag lets the system bundle notifications of the same type together.
        builder.setGroup(tag)
                .setCategory(Notification.CATEGORY_SOCIAL)
                .setPriority(Notification.PRIORITY_HIGH)

        // This numeric id is used both as the notify id and as part of the PendingIntent request
        // code below, so a repost with the same id replaces the earlier notification.
        val id = getNotificationId(payload, type)
        val intent = createContentIntent(context, payload, type)
        // CLEAR_TOP brings an existing instance of the target activity forward and closes any
        // activities stacked above it, instead of piling up copies.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The request code combines the tag and the notification id, so each type and each room,
        // post or group keeps its own PendingIntent. Intent equality ignores extras, so a shared code would let one
        // notification open another's target. FLAG_CANCEL_CURRENT drops the earlier PendingIntent
        // with the same code, so a reposted notification carries fresh extras.
        val pending = PendingIntent.getActivity(context, tag.hashCode() * 31 + id.toNotificationId(), intent, PendingIntent.FLAG_CANCEL_CURRENT)
        builder.setContentIntent(pending)

        // Direct reply needs RemoteInput support in the system notification UI, so the reply
        // action is only added on Android N and newer, and only for chat messages. For MESSAGE the
        // id is the room id, which the reply receiver gets as EXTRA_ROOM_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (type == NotificationType.MESSAGE) {
                addDirectReplyAction(context, builder, id, title, content, userIcon)
            }
        }

        // Uses the same tag and id pair that dismissChatNotification and showChatNotification
        // build for a room, so they act on this notification.
        NotificationManagerCompat.from(context).notify(tag, id.toNotificationId(), builder.build())
        // Runs only after the notification has been posted.
        markUnreadNotification(type)
        // Lets any screens listening on the event bus react to the new notification's type.
        EventBus.getDefault().post(TypeHolder(type))
    }

    /**
     * Ongoing, so the user cannot swipe it away; it stays until dismissCallNotification or another
     * call notification replaces the (NOTIFICATION_TAG_CALL, 0) slot.
     */
    fun showIncomingCallNotification(context: Context) {
        val title = context.getString(context.applicationInfo.labelRes)
        val content = context.getString(R.string.call_incoming)
        val builder = NotificationCompat.Builder(context, CHANNEL_ID_CALL)
                .setSmallIcon(R.drawable.ic_pushnotification)
                .setContentTitle(title)
                .setContentText(content)
                .setOngoing(true)
                .setColor(context.getCompatColor(R.color.primary))

        val intent = Intent(context, CallActivity::class.java)
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and only refreshes its extras, so
        // repeated calls do not build up separate intents.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))

        NotificationManagerCompat.from(context).notify(NOTIFICATION_TAG_CALL, 0, builder.build())
    }

    /**
     * Takes the same (NOTIFICATION_TAG_CALL, 0) slot as the incoming call notification, so showing
     * it replaces the ringing notification.
     */
    fun showMissedCallNotification(context: Context) {
        val title = context.getString(context.applicationInfo.labelRes)
        val content = context.getString(R.string.call_missed)
        val builder = NotificationCompat.Builder(context, CHANNEL_ID_OTHERS)
                .setSmallIcon(R.drawable.ic_pushnotification)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setColor(context.getCompatColor(R.color.primary))

        // An empty payload with MISSED_CALL reaches the else branch of createContentIntent, which
        // returns null, so the fallback opens MainActivity.
        val intent = createContentIntent(context, NotificationPayload(), NotificationType.MISSED_CALL)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_ONE_SHOT lets the PendingIntent be sent only once, so a second tap after the first
        // does nothing.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT))

        NotificationManagerCompat.from(context).notify(NOTIFICATION_TAG_CALL, 0, builder.build())
    }

    fun createTimelineIntent(context: Context, isFromLocalNotification: Boolean = false): Intent {
        // The extra is read back by trackLocalNotificationTap; only the local action and wakeup
        // paths pass true.
        return MainActivity.launcher.createIntent(context, 0, -1).putExtra(IS_FROM_LOCAL_NOTIFICATION, isFromLocalNotification)
    }

    fun createVipIntent(context: Context): Intent {
        return Intent(context, VipActivity::class.java)
    }

    fun createGroupListIntent(context: Context, isFromLocalNotification: Boolean = false): Intent {
        return MainActivity.launcher.createIntent(context, 1, -1).apply {
            putExtra(IS_FROM_LOCAL_NOTIFICATION, isFromLocalNotification)
        }
    }

    /**
     * Only the types in the second group set the unread flag. The first group, which holds chat
     * messages, missed calls and app-generated navigation types, leaves the flag as it is.
     */
    private fun markUnreadNotification(type: NotificationType) {
        when (type) {
            NotificationType.UNKNOWN,
            NotificationType.MESSAGE,
            NotificationType.MISSED_CALL,
            NotificationType.GROUP_LIST,
            NotificationType.TIMELINE,
            NotificationType.DISCOVER,
            NotificationType.VIP,
            NotificationType.LOCAL_ACTION_DISCOVER,
            NotificationType.LOCAL_ACTION_FOLLOWING_TIMELINE,
            NotificationType.LOCAL_ACTION_GROUP -> {
            }

            NotificationType.FOLLOW,
            NotificationType.FOLLOW_REQUEST,
            NotificationType.FOLLOW_ACCEPTED,
            NotificationType.ACTIVITY,
            NotificationType.ACTIVITY_IMPORTANT,
            NotificationType.FOOTPRINT,
            NotificationType.HIMA_FOLLOWER,
            NotificationType.ID_CARD_CHECK,
            NotificationType.REVIEW,
            NotificationType.CALL,
            NotificationType.INVITE_CALL,
            NotificationType.POST,
            NotificationType.REPLY,
            NotificationType.LIKE,
            NotificationType.REPOST,
            NotificationType.GROUP,
            NotificationType.GROUP_MEMBER,
            NotificationType.GROUP_INFO,
            NotificationType.GROUP_REQUEST,
            NotificationType.WEBRTC_CALL,
            NotificationType.WAKEUP -> {
                // Sets the flag but never clears it; clearing is left to whoever reads it.
                prefs.hasUnreadNotifications = true
            }
        }
    }

    fun dismissCallNotification(context: Context) {
        // Cancels whichever of the incoming, missed or call-back notifications currently holds the
        // shared call slot.
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_TAG_CALL, 0)
    }

    fun dismissChatNotification(context: Context, roomId: Long) {
        // Rebuilds the tag and id that showNotification and showChatNotification use for this
        // room.
        NotificationManagerCompat.from(context).cancel(NotificationType.MESSAGE.name, roomId.toNotificationId())
    }

    // No notification for the chat room currently open, nor for calls
    private fun shouldShowNotification(payload: NotificationPayload, type: NotificationType): Boolean {
        // The roomId null check matters: if both the payload room and the open room were null,
        // they would compare equal and a message with no room would be hidden.
        if (type == NotificationType.MESSAGE && payload.roomId != null && payload.roomId == ChatActivity.currentRoomId()) {
            return false
        }
        if (type == NotificationType.CALL) {
            return false
        }
        if (type == NotificationType.WEBRTC_CALL) {
            return false
        }
        return true
    }

    /**
     * This is a when expression over the enum with no else branch, so adding a NotificationType
     * will not compile until it is placed in a channel here.
     */
    private fun getChannelId(type: NotificationType): String {
        return when (type) {
            // Profile, follow, review and ID-check events all go to the user channel.
            NotificationType.FOLLOW,
            NotificationType.FOLLOW_REQUEST,
            NotificationType.FOLLOW_ACCEPTED,
            NotificationType.ACTIVITY,
            NotificationType.ACTIVITY_IMPORTANT,
            NotificationType.FOOTPRINT,
            NotificationType.HIMA_FOLLOWER,
            NotificationType.REVIEW,
            NotificationType.ID_CARD_CHECK -> CHANNEL_ID_USER

            NotificationType.MESSAGE -> CHANNEL_ID_CHAT

            NotificationType.MISSED_CALL,
            NotificationType.CALL,
            NotificationType.INVITE_CALL,
            NotificationType.WEBRTC_CALL -> CHANNEL_ID_CALL

            NotificationType.POST,
            NotificationType.REPLY,
            NotificationType.LIKE,
            NotificationType.REPOST -> CHANNEL_ID_POST

            NotificationType.GROUP,
            NotificationType.GROUP_MEMBER,
            NotificationType.GROUP_INFO,
            NotificationType.GROUP_REQUEST -> CHANNEL_ID_GROUP

            // Anything with no specific channel, including unknown types, goes to the
            // lower-importance others channel.
            NotificationType.UNKNOWN,
            NotificationType.WAKEUP,
            NotificationType.TIMELINE,
            NotificationType.GROUP_LIST,
            NotificationType.DISCOVER,
            NotificationType.VIP,
            NotificationType.LOCAL_ACTION_DISCOVER,
            NotificationType.LOCAL_ACTION_FOLLOWING_TIMELINE,
            NotificationType.LOCAL_ACTION_GROUP -> CHANNEL_ID_OTHERS
        }
    }

    /**
     * A sound name that is missing or equal to the default name gives the system's default
     * notification sound.
     */
    private fun getSoundUri(payload: NotificationPayload, context: Context): Uri {
        val defaultSoundName = "notif.caf"
        payload.notificationSound?.takeIf { it != defaultSoundName }?.let {
            // Everything from the first dot onward is dropped, so "chime.mp3" becomes the raw
            // resource "chime", and a name with no dot is used whole.
            val resName = it.substringBefore('.')
            return Uri.parse("android.resource://${context.packageName}/raw/$resName")
        }
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    }

    /**
     * Unrecognised strings and a null type map to UNKNOWN. Several strings share a type; for
     * example, both id_check_success and id_check_failed become ID_CARD_CHECK.
     */
    fun getNotificationType(payload: NotificationPayload): NotificationType {
        return when (payload.type) {
            "wakeup" -> NotificationType.WAKEUP
            "timeline" -> NotificationType.TIMELINE
            "miss_call_local" -> NotificationType.MISSED_CALL
            "local_action_discover" -> NotificationType.LOCAL_ACTION_DISCOVER
            "discover" -> NotificationType.DISCOVER
            "vip" -> NotificationType.VIP
            "group_list" -> NotificationType.GROUP_LIST
            "local_action_following_timeline" -> NotificationType.LOCAL_ACTION_FOLLOWING_TIMELINE
            "local_action_group" -> NotificationType.LOCAL_ACTION_GROUP
            "follow" -> NotificationType.FOLLOW
            "message" -> NotificationType.MESSAGE
            "id_check_success" -> NotificationType.ID_CARD_CHECK
            "id_check_failed" -> NotificationType.ID_CARD_CHECK
            "hima_follower" -> NotificationType.HIMA_FOLLOWER
            "follow_request" -> NotificationType.FOLLOW_REQUEST
            "follow_accepted" -> NotificationType.FOLLOW_ACCEPTED
            "group_invite" -> NotificationType.ACTIVITY_IMPORTANT
            "footprint" -> NotificationType.FOOTPRINT
            "new_group" -> NotificationType.ACTIVITY
            "group_promote" -> NotificationType.GROUP_INFO
            "new_group_post" -> NotificationType.POST
            "group_post" -> NotificationType.GROUP
            "screenshot" -> if (payload.roomId != null) NotificationType.MESSAGE else NotificationType.ACTIVITY
            "review" -> NotificationType.REVIEW
            "call" -> when {
                // The order of these checks decides the result: a "call" payload with area "group"
                // and roomId 5 becomes POST, because the area test runs before the room test. It
                // becomes MESSAGE only when the area is not listed and a room is set, and CALL
                // otherwise.
                payload.area in TIMELINE_CALL -> NotificationType.POST
                payload.roomId != null -> NotificationType.MESSAGE
                else -> NotificationType.CALL
            }
            "conference_call" -> NotificationType.INVITE_CALL
            "group_joined" -> NotificationType.GROUP_MEMBER
            "group_request" -> NotificationType.GROUP_REQUEST
            "like" -> NotificationType.LIKE
            "repost" -> NotificationType.REPOST
            "reply" -> NotificationType.REPLY
            "invite_call" -> NotificationType.WEBRTC_CALL
            else -> NotificationType.UNKNOWN
        }
    }

    /**
     * Every branch that can yield null, such as a missing id, an unavailable chat room or a type
     * with no target, falls through to the final fallback, so the caller always gets an intent
     * that opens at least MainActivity.
     */
    private fun createContentIntent(context: Context, payload: NotificationPayload, type: NotificationType): Intent {
        return when (type) {
            NotificationType.REPOST,
            NotificationType.POST,
            NotificationType.REPLY,
            NotificationType.LIKE,
            NotificationType.INVITE_CALL -> (if (type == NotificationType.REPOST) {
                payload.repostPostId
            } else {
                payload.postId
            })?.let {
                // POST and REPLY pass true and INVITE_CALL and REPOST pass false to
                // ConversationActivity; LIKE is the only type that reaches the else branch and
                // opens the like list.
                when (type) {
                    NotificationType.POST,
                    NotificationType.REPLY ->
                        ConversationActivity.buildIntent(context, it, true)
                    NotificationType.INVITE_CALL,
                    NotificationType.REPOST ->
                        ConversationActivity.buildIntent(context, it, false)
                    else -> PostLikeActivity.buildIntent(context, it)
                }
            }
            NotificationType.GROUP,
            NotificationType.GROUP_MEMBER,
            NotificationType.GROUP_INFO,
            NotificationType.GROUP_REQUEST -> payload.groupId?.let {
                when (type) {
                    NotificationType.GROUP -> GroupActivity.createIntent(context, it)
                    NotificationType.GROUP_INFO -> GroupInfoActivity.newIntent(context, it)
                    NotificationType.GROUP_REQUEST -> {
                        // An accepted join request opens the group itself; any other mode opens
                        // the member list with pending requests shown.
                        if (payload.mode == "accept") {
                            GroupActivity.createIntent(context, it)
                        } else {
                            FragmentArgs.putArgs(Intent(context, GroupMemberActivity::class.java), GroupMemberActivity.Args(it, isPending = true))
                        }
                    }
                    else -> FragmentArgs.putArgs(Intent(context, GroupMemberActivity::class.java), GroupMemberActivity.Args(it, isPending = false))
                }
            }
            NotificationType.MESSAGE -> payload.roomId?.let {
                // onErrorComplete turns a lookup error into an empty result, so a room that is
                // missing or cannot be fetched gives null and the MainActivity fallback.
                // blockingGet holds the calling thread until the lookup finishes.
                if (chatInteractor.fetchChatRoom(it).onErrorComplete().blockingGet() != null) {
                    ChatActivity.createIntent(context, it)
                } else {
                    null
                }
            }
            NotificationType.FOLLOW -> payload.opponentId?.let {
                ProfileActivity.createIntent(context, it)
            }
            NotificationType.FOLLOW_REQUEST -> FollowRequestActivity.createIntent(context)
            NotificationType.FOLLOW_ACCEPTED,
            NotificationType.ACTIVITY -> MainActivity.launcher.createActivityIntent(context, false)
            NotificationType.ACTIVITY_IMPORTANT -> MainActivity.launcher.createActivityIntent(context, true)
            NotificationType.FOOTPRINT -> MainActivity.launcher.createFootprintIntent(context)
            NotificationType.TIMELINE -> createTimelineIntent(context)
            NotificationType.DISCOVER -> createSearchIntent(context)
            NotificationType.VIP -> createVipIntent(context)
            NotificationType.GROUP_LIST -> createGroupListIntent(context)
            NotificationType.LOCAL_ACTION_DISCOVER -> createSearchIntent(context, true)
            NotificationType.LOCAL_ACTION_FOLLOWING_TIMELINE,
            NotificationType.WAKEUP -> createTimelineIntent(context, true)
            NotificationType.LOCAL_ACTION_GROUP -> createGroupListIntent(context, true)
            // Opens an existing chat with that user when the local store has one, and otherwise
            // the user's profile. With no user signed in, the result is null and the MainActivity
            // fallback is used.
            NotificationType.HIMA_FOLLOWER -> payload.userId?.let {
                account.currentUser?.let { me ->
                    dataStore.findChatRoom(me.id, it)?.let { room ->
                        ChatActivity.createIntent(context, room.id)
                    } ?: ProfileActivity.createIntent(context, it)
                }
            }
            NotificationType.ID_CARD_CHECK ->
                MainActivity.launcher.createActivityIntent(context, true)
            NotificationType.REVIEW -> ReviewActivity.createIntent(context)
            else -> null
        }.let {
            // This is the single fallback for every null result above.
            it ?: Intent(context, MainActivity::class.java)
        }
    }

    fun createSearchIntent(context: Context, isFromLocalNotification: Boolean = false): Intent {
        val intent = Intent(context, SearchActivity::class.java)
        intent.putExtra(IS_FROM_LOCAL_NOTIFICATION, isFromLocalNotification)
        return intent
    }

    /**
     * Types not listed here, and listed types whose id field is null, get 0. For example, every
     * LIKE notification shares id 0 under the LIKE tag, so each new like replaces the last one.
     * The fixed constants give each local action, review and wakeup notification one slot that a
     * repost replaces.
     */
    private fun getNotificationId(payload: NotificationPayload, type: NotificationType): Long {
        return (when (type) {
            NotificationType.REVIEW -> NOTIFICATION_ID_REVIEW
            NotificationType.FOLLOW -> payload.opponentId
            NotificationType.POST -> payload.postId
            NotificationType.GROUP -> payload.groupId
            NotificationType.MESSAGE -> payload.roomId
            NotificationType.LOCAL_ACTION_DISCOVER -> NOTIFICATION_ID_LOCAL_ACTION_DISCOVER
            NotificationType.LOCAL_ACTION_FOLLOWING_TIMELINE -> NOTIFICATION_ID_LOCAL_ACTION_FOLLOWING_TIMELINE
            NotificationType.LOCAL_ACTION_GROUP -> NOTIFICATION_ID_LOCAL_ACTION_GROUP
            NotificationType.WAKEUP -> NOTIFICATION_ID_WAKEUP
            else -> null
        } ?: 0L)
    }

    /**
     * The call is started only when all of the following are present: the WEBRTC_CALL type, a
     * signed-in user, a non-zero room id, a room URL and the caller's userId. If any one is
     * missing, the method returns quietly.
     */
    fun handleIncomingCall(callManager: CallManager, payload: NotificationPayload, type: NotificationType) {
        if (type != NotificationType.WEBRTC_CALL) {
            return
        }

        val myUser = account.currentUser ?: return
        val conferenceId = payload.roomId ?: 0
        val url = payload.roomUrl
        if (conferenceId == 0L || url == null) {
            return
        }

        // A failing incoming() is only logged here.
        val disposable = callManager.incoming(conferenceId, url, payload.userId ?: return, myUser.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({}, { Log.w("NotificationHelper", "Incoming call failed", it) })
        // The subscription is not kept, so nothing here can cancel the call setup once it has
        // started.
        disposable.ignoreResult()
    }

    /**
     * Uses the shared call slot and is ongoing, giving the user a way back into the active call
     * until it is dismissed.
     */
    fun showCallBackNotification(context: Context, isConference: Boolean, isVideo: Boolean = false) {
        val title = context.getString(context.applicationInfo.labelRes)
        val content = context.getString(R.string.call_back_to_call)
        val builder = NotificationCompat.Builder(context, CHANNEL_ID_OTHERS)
                .setSmallIcon(R.drawable.ic_pushnotification)
                .setContentTitle(title)
                .setContentText(content)
                .setOngoing(true)
                .setColor(context.getCompatColor(R.color.primary))

        // A conference with video opens VideoCallActivity and a conference without video opens
        // TwilioVideoCallActivity. A one-to-one call always opens CallActivity, whatever isVideo
        // says.
        val type = when {
            isConference && isVideo -> VideoCallActivity::class.java
            isConference -> TwilioVideoCallActivity::class.java
            else -> CallActivity::class.java
        }
        val intent = Intent(context, type)
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))

        NotificationManagerCompat.from(context).notify(NOTIFICATION_TAG_CALL, 0, builder.build())
    }

    /**
     * Each call action gets its own slot under NOTIFICATION_TAG_CALL_ACTION keyed by the caller's
     * id, which dismissCallActionNotification must receive again to remove it.
     */
    fun showCallActionNotification(context: Context, id: Long, message: String) {
        val builder = NotificationCompat.Builder(context, CHANNEL_ID_CALL)
                .setSmallIcon(R.drawable.ic_pushnotification)
                .setContentText(message)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setColor(context.getCompatColor(R.color.primary))
                .setCategory(Notification.CATEGORY_SOCIAL)
                .setPriority(Notification.PRIORITY_HIGH)

        val intent = Intent(context, CallActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_ONE_SHOT is shared by every call action notification, so these
        // taps all resolve to one PendingIntent for CallActivity.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT))

        NotificationManagerCompat.from(context).notify(NOTIFICATION_TAG_CALL_ACTION, id.toNotificationId(), builder.build())
    }

    fun dismissCallActionNotification(context: Context, id: Long) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_TAG_CALL_ACTION, id.toNotificationId())
    }

    /**
     * toInt keeps only the low 32 bits of the Long, so 4294967297 becomes 1 and -2222 stays -2222.
     */
    private fun Long.toNotificationId(): Int {
        return toInt()
    }

    @TargetApi(24)
    private fun addDirectReplyAction(context: Context, builder: NotificationCompat.Builder, id: Long, title: String, content: String, userIcon: Bitmap?) {
        val replyLabel = context.getString(R.string.common_reply)
        // The receiver reads the typed reply from RemoteInput results under the key
        // "key_text_reply", so the key must stay in step with the receiver.
        val remoteInput = RemoteInput.Builder("key_text_reply").run {
            setLabel(replyLabel)
            build()
        }
        // The title, text and icon travel with the intent so the receiver has what it needs to
        // post the chat notification again through showChatNotification.
        val intent = Intent(context, NotificationActionBroadcastReceiver::class.java).apply {
            action = ACTION_CHAT_DIRECT_REPLY
            putExtra(EXTRA_ROOM_ID, id)
            putExtra(EXTRA_CONTENT_TITLE, title)
            putExtra(EXTRA_CONTENT_TEXT, content)
            putExtra(EXTRA_USER_ICON, userIcon)
        }
        // Using the room id as the request code gives each room its own broadcast PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes its extras with the latest message.
        val pending = PendingIntent.getBroadcast(context, id.toNotificationId(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val replyAction = NotificationCompat.Action.Builder(R.drawable.ic_send, replyLabel, pending)
        replyAction.addRemoteInput(remoteInput)
        builder.addAction(replyAction.build())
    }

    @TargetApi(24)
    fun showChatNotification(context: Context, errorMessages: Array<String>, id: Long, contentTitle: String, contentText: String, icon: Bitmap?) {
        val tag = NotificationType.MESSAGE.name
        val builder = NotificationCompat.Builder(context, CHANNEL_ID_CHAT)
                .setSmallIcon(R.drawable.ic_pushnotification)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
        builder.setAutoCancel(true)
                .setColor(context.getCompatColor(R.color.primary))
                .setGroup(tag)
                .setCategory(Notification.CATEGORY_SOCIAL)

        icon?.let {
            builder.setLargeIcon(it)
        }

        val intent = ChatActivity.createIntent(context, id).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The room id is the request code here too, so each room's tap target opens its own chat.
        // FLAG_ONE_SHOT allows only one send.
        builder.setContentIntent(PendingIntent.getActivity(context, id.toNotificationId(), intent, PendingIntent.FLAG_ONE_SHOT))
        // Adding the reply action again keeps the reply field available after each repost.
        addDirectReplyAction(context, builder, id, contentTitle, contentText, icon)
        // These strings are listed under the notification as earlier reply entries.
        builder.setRemoteInputHistory(errorMessages)
        NotificationManagerCompat.from(context).notify(tag, id.toNotificationId(), builder.build())
    }

    /**
     * Creating a channel whose id already exists is allowed by the platform, so this can run on
     * every start. The platform then updates the name but keeps any importance the user has
     * changed. Only the others channel uses default importance; the rest use high importance.
     */
    fun createNotificationChannels(context: Context) {
        val channels = listOf(
                NotificationChannel(
                        CHANNEL_ID_USER,
                        context.getString(R.string.notification_channel_user),
                        NotificationManager.IMPORTANCE_HIGH
                ),
                NotificationChannel(
                        CHANNEL_ID_CHAT,
                        context.getString(R.string.notification_channel_chat),
                        NotificationManager.IMPORTANCE_HIGH
                ),
                NotificationChannel(
                        CHANNEL_ID_CALL,
                        context.getString(R.string.notification_channel_call),
                        NotificationManager.IMPORTANCE_HIGH
                ),
                NotificationChannel(
                        CHANNEL_ID_POST,
                        context.getString(R.string.notification_channel_post),
                        NotificationManager.IMPORTANCE_HIGH
                ),
                NotificationChannel(
                        CHANNEL_ID_GROUP,
                        context.getString(R.string.notification_channel_group),
                        NotificationManager.IMPORTANCE_HIGH
                ),
                NotificationChannel(
                        CHANNEL_ID_OTHERS,
                        context.getString(R.string.notification_channel_others),
                        NotificationManager.IMPORTANCE_DEFAULT
                )
        )

        // The safe cast leaves the channels uncreated if the system service is unavailable,
        // instead of throwing.
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        manager?.createNotificationChannels(channels)
    }

    /**
     * Only intents built with isFromLocalNotification set to true are counted, which means the
     * local action and wakeup paths.
     */
    fun trackLocalNotificationTap(analytics: AnalyticsManager, intent: Intent) {
        if (intent.getBooleanExtra(IS_FROM_LOCAL_NOTIFICATION, false)) {
            analytics.trackEvent("local_notification_tapped")
        }
    }

    companion object {
        // Notification channel IDs
        const val CHANNEL_ID_USER = "channel_user"
        const val CHANNEL_ID_CHAT = "channel_chat"
        const val CHANNEL_ID_CALL = "channel_call"
        const val CHANNEL_ID_POST = "channel_post"
        const val CHANNEL_ID_GROUP = "channel_group"
        const val CHANNEL_ID_OTHERS = "channel_others"

        // Notification tag for the singleton
        const val NOTIFICATION_TAG_CALL = "call"
        const val NOTIFICATION_TAG_CALL_ACTION = "call_action"

        // Notification id for the singleton
        const val NOTIFICATION_ID_LOCAL_ACTION_DISCOVER = -2222L
        const val NOTIFICATION_ID_LOCAL_ACTION_FOLLOWING_TIMELINE = -3333L
        const val NOTIFICATION_ID_REVIEW = -4444L
        const val NOTIFICATION_ID_WAKEUP = -5555L
        const val NOTIFICATION_ID_LOCAL_ACTION_GROUP = -6666L

        // Intent action
        const val ACTION_CHAT_DIRECT_REPLY = "ACTION_CHAT_DIRECT_REPLY"

        // Intent extra
        const val EXTRA_ROOM_ID = "extra_room_id"
        const val EXTRA_CONTENT_TITLE = "extra_content_title"
        const val EXTRA_CONTENT_TEXT = "extra_content_text"
        const val EXTRA_USER_ICON = "extra_user_icon"

        /**
         * Area values that make a "call" payload open as a POST rather than a chat or a plain
         * call.
         */
        private val TIMELINE_CALL = listOf("timeline", "group")

        const val IS_FROM_LOCAL_NOTIFICATION = "is_from_local_notification"
    }
}
