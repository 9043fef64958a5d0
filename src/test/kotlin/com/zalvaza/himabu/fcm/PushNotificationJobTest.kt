/*
 * Hands push payloads to the app's FCM service as FCM delivers them, then checks the notification
 * each one posts: its channel and the activity its content intent opens. push turns string pairs
 * into a Bundle and a RemoteMessage for a newly created service. posted reads the notification
 * back from the shadow NotificationManager by tag and id, and opens returns the intent saved
 * behind its PendingIntent. chatRoomOf adds a room with the given members straight to the server's
 * content.
 */
package com.zalvaza.himabu.fcm

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.chat.activity.ChatActivity
import com.zalvaza.himabu.group.activity.GroupActivity
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.main.MainActivity
import com.zalvaza.himabu.profile.activity.ProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubChatRoom

/** I2: push registration, and the screen and channel of each kind of push message. */
class PushNotificationJobTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    /** Hands [data] to the app's FCM service as FCM would deliver it. */
    private fun push(vararg data: Pair<String, String>) {
        val bundle = Bundle().apply { data.forEach { (key, value) -> putString(key, value) } }
        Robolectric.buildService(PushNotificationService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
    }

    /**
     * The Long id is narrowed with toInt to match the int id that notifications are keyed on.
     */
    private fun posted(tag: String, id: Long): Notification =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(tag, id.toInt())!!

    private fun Notification.opens(): Intent = shadowOf(contentIntent).savedIntent

    private fun chatRoomOf(vararg memberIds: Long) =
        StubChatRoom(server.content.newId(), memberIds.first(), false, server.now()).also {
            it.memberIds += memberIds.toList()
            server.content.chatRooms += it
        }

    @Test
    fun loginRegistersTheTokenAndEachMessageOpensItsScreenOnItsChannel() {
        val (user, _) = server.createAccount("Fah", "device-Fah", "fah@example.com", "secret1")
        get<AccountRepository>().loginWithEmail("fah@example.com", "secret1").blockingGet()
        idle()
        // Logging in by email starts the registration service. The test runs that service by hand
        // with the same intent, after which the server must hold an android token for the user.
        val registration = shadowOf(app).nextStartedService
        assertEquals(RegistrationIntentService::class.java.name, registration.component!!.className)
        Robolectric.buildIntentService(RegistrationIntentService::class.java, registration).create().handleIntent()
        awaitUntil { server.content.deviceTokens.values.any { it.userId == user.id && it.type == "android" } }

        val friend = server.createAccount("Nid", "device-Nid").first
        val room = chatRoomOf(user.id, friend.id)
        push("default" to """{"type":"message","room_id":${room.id},"title":"Nid","message":"hi"}""")
        // A message push is posted on the chat channel under tag MESSAGE and the room id, and it
        // opens the chat screen.
        assertEquals(NotificationHelper.CHANNEL_ID_CHAT, posted("MESSAGE", room.id).channelId)
        assertEquals(ChatActivity::class.java.name, posted("MESSAGE", room.id).opens().component!!.className)

        push("default" to """{"type":"follow","opponent_id":${friend.id},"message":"Nid follows you"}""")
        // A follow push is keyed FOLLOW with the follower's id and opens the profile screen.
        assertEquals(NotificationHelper.CHANNEL_ID_USER, posted("FOLLOW", friend.id).channelId)
        assertEquals(ProfileActivity::class.java.name, posted("FOLLOW", friend.id).opens().component!!.className)

        // Without a JSON payload, a message naming a group is a group post and opens that group.
        push("gcm.notification.title" to "Group", "gcm.notification.body" to "New post", "type" to "new_group_post", "group_id" to "42")
        // The group_id value 42 is the id of the GROUP notification and also the group the
        // notification opens.
        assertEquals(NotificationHelper.CHANNEL_ID_GROUP, posted("GROUP", 42).channelId)
        assertEquals(GroupActivity::class.java.name, posted("GROUP", 42).opens().component!!.className)
    }

    @Test
    fun chatMessageOfARoomTheServerDoesNotGiveOpensTheHomeScreen() {
        val (user, token) = server.createAccount("Kai", "device-Kai")
        get<AccountManager>().login(user.id, token)
        // Both members of the room are other users, so the signed-in user is not in it; the
        // message push then opens MainActivity.
        val strangersRoom = chatRoomOf(server.createAccount("Ton", "device-Ton").first.id, server.createAccount("Oat", "device-Oat").first.id)

        push("default" to """{"type":"message","room_id":${strangersRoom.id},"message":"hi"}""")

        assertEquals(MainActivity::class.java.name, posted("MESSAGE", strangersRoom.id).opens().component!!.className)
    }
}
