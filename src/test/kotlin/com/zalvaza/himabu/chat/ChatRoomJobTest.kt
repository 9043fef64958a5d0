/*
 * Drives the room-level chat jobs: the room menu, the room's settings screen, the notification
 * shade and the sticker panel. Outcomes are checked in the server's state or in preferences.
 * pickRoomAction is the shared way in: it opens the toolbar's more sheet and clicks the row whose
 * text is the action's title, and the test then picks up the started activity with opened().
 * Notifications come from building the FCM service and handing it a RemoteMessage, and are read
 * back from the shadow NotificationManager by tag and room id. Ban words and sticker packs added
 * to the server are removed in finally blocks.
 */
package com.zalvaza.himabu.chat

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import com.bralevio.himabuThai.R
import com.google.firebase.messaging.RemoteMessage
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.chat.activity.ChatActivity
import com.zalvaza.himabu.chat.activity.ChatDetailActivity
import com.zalvaza.himabu.chat.activity.ChatInviteActivity
import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog.ActionType
import com.zalvaza.himabu.fcm.NotificationActionBroadcastReceiver
import com.zalvaza.himabu.fcm.PushNotificationService
import com.zalvaza.himabu.interactor.BanWordsRepository
import com.zalvaza.himabu.interactor.ChatRoomRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubserver.Part
import stubserver.StubSticker
import stubserver.StubStickerPack
import stubserver.postMessage

/** Chat jobs G6–G9: a group chat from a room, a room's settings and block, replies from the shade, sticker unlock. */
class ChatRoomJobTest : ChatAppTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The first Toolbar under the decor view is taken as the screen's bar; its menu is cast to
     * MenuBuilder so items can be run by id or by item.
     */
    private fun menuOf(activity: Activity) = views(activity.window.decorView).filterIsInstance<Toolbar>().first().menu as MenuBuilder

    /** The room menu's "more" sheet, then its row [action]. */
    private fun pickRoomAction(chat: ChatActivity, action: ActionType) {
        later()
        menuOf(chat).performIdentifierAction(R.id.action_more, 0)
        idle()
        click(views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>().first { it.text == chat.getString(action.titleRes) })
    }

    @Test
    fun g6_groupChatMadeFromARoomWithAnotherFollowedUser() {
        val me = signIn("Prae")
        val (friend, other) = listOf("Jane", "Kan").map { server.createAccount(it, "device-$it").first }
        // The user follows both accounts but shares the room with only one, so the invite list
        // must offer the other and leave out the room's partner.
        listOf(friend, other).forEach { server.follow(me.id, it.id) }
        server.createChatRoom(friend.id, me.id)
        val chat = openRoomFromChatTab("Jane")

        pickRoomAction(chat, ActionType.CHAT_INVITE)
        val invite = opened(ChatInviteActivity::class.java).get()
        awaitUntil { row(invite.window.decorView, "Kan") != null }
        assertEquals(null, row(invite.window.decorView, "Jane"))
        later()
        click(row(invite.window.decorView, "Kan")!!)
        // The OK item is matched by a title that starts with the OK string and must be enabled;
        // first throws unless such an item exists after the pick.
        val ok = menuOf(invite).let { menu -> (0 until menu.size()).map { menu.getItem(it) } }
            .first { it.title?.startsWith(invite.getString(R.string.common_ok)) == true && it.isEnabled }
        menuOf(invite).performItemAction(ok, 0)

        // The invite screen finishes once the group is made. The group must hold exactly the three
        // users, and the new chat screen is titled with the group's name.
        awaitUntil { invite.isFinishing }
        assertTrue(server.content.chatRooms.any { it.isGroup && it.memberIds == setOf(me.id, friend.id, other.id) })
        val group = opened(ChatActivity::class.java).get()
        assertEquals(server.content.chatRooms.first { it.isGroup && me.id in it.memberIds }.name, group.supportActionBar!!.title.toString())
    }

    @Test
    fun g7_roomNotificationsTurnedOffAndThePartnerBlockedFromTheRoomSettings() {
        val me = signIn("Ann")
        val friend = server.createAccount("Bow", "device-Bow").first
        val room = server.createChatRoom(friend.id, me.id)
        val chat = openRoomFromChatTab("Bow")

        pickRoomAction(chat, ActionType.CHAT_EDIT)
        var details = opened(ChatDetailActivity::class.java).get()
        // The lambda reads the details var on each call, so it follows the screen when details is
        // opened again.
        val notifications = { details.findViewById<CompoundButton>(R.id.switchNotificationSetting) }
        // Notifications start on. One click turns them off, and save sends the change, which the
        // server keeps as the room and user pair in mutedRooms.
        awaitUntil { notifications().isChecked }
        click(notifications())
        menuOf(details).performIdentifierAction(R.id.action_save, 0)
        awaitUntil { (room.id to me.id) in server.chat.mutedRooms }
        server.postMessage(room.id, friend.id, "Still there?")
        // A message posted after muting must give the user no push for this room.
        assertTrue(server.chat.pushes.none { it.userId == me.id && it.roomId == room.id })

        pickRoomAction(chat, ActionType.CHAT_EDIT)
        details = opened(ChatDetailActivity::class.java).get()
        click(details.findViewById(R.id.buttonBlock))
        click((ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
        // Confirming the block dialog adds the friend to the user's blocks and finishes the
        // settings screen.
        awaitUntil { friend.id in me.blocks && details.isFinishing }
    }

    /** G7 the room's background from the camera: the camera app writes to the app's EXTRA_OUTPUT uri, uCrop's screen crops it 3:4 (native graphics). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun g7_roomBackgroundFromTheCameraCroppedOnUCropsScreen() {
        val me = signIn("Ice")
        val room = server.createChatRoom(server.createAccount("Nok", "device-Nok").first.id, me.id)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The permissions and the camera feature are set before the tap; the tap must then start
        // the image capture intent checked below.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        pickRoomAction(openRoomFromChatTab("Nok"), ActionType.CHAT_EDIT)
        val details = opened(ChatDetailActivity::class.java).get()
        later()
        click(details.findViewById(R.id.buttonRoomBg))
        val camera = shadowOf(details).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The test acts as the camera app: it writes a 300 by 200 PNG to the uri the app put in
        // EXTRA_OUTPUT, then returns OK with no data.
        app.contentResolver.openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(details).receiveResult(camera, Activity.RESULT_OK, null)
        cropOnUCropsScreen(details)
        awaitUntil { details.findViewById<ImageView>(R.id.imageRoomBg).drawable != null }
        menuOf(details).performIdentifierAction(R.id.action_save, 0)
        awaitUntil { room.background != null }
        // A 3:4 crop of a 300 by 200 picture keeps the full height of 200 and is 200 * 3 / 4 = 150
        // wide, so the stored image is 150 by 200.
        assertEquals(listOf(150, 200), storedImageSize(room.background!!))
    }

    @Test
    fun g8_replyFromTheNotificationIsSentUnlessItHoldsABanWord() {
        val me = signIn("Mook")
        val friend = server.createAccount("Tan", "device-Tan").first
        val room = server.createChatRoom(friend.id, me.id)
        server.banWords += "zzreplybanzz" to "general"
        try {
            get<BanWordsRepository>().fetchBanWords().blockingGet()
            // The message push carries its JSON under the default key, in the same shape the push
            // tests use.
            val push = Bundle().apply { putString("default", """{"type":"message","room_id":${room.id},"title":"Tan","message":"hi"}""") }
            Robolectric.buildService(PushNotificationService::class.java).create().get().onMessageReceived(RemoteMessage(push))
            // The notification is keyed by tag MESSAGE and the room id as an int; it is read again
            // on each call because a reply updates it.
            val posted = { shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification("MESSAGE", room.id.toInt())!! }
            fun reply(text: String) {
                // A reply is made as the system would make it: the action with remote inputs is
                // found, its saved intent is copied, the text is added under key_text_reply, and
                // the receiver gets that intent directly.
                val action = posted().actions.first { it.remoteInputs != null }
                val intent = Intent(shadowOf(action.actionIntent).savedIntent)
                RemoteInput.addResultsToIntent(action.remoteInputs, intent, Bundle().apply { putCharSequence("key_text_reply", text) })
                NotificationActionBroadcastReceiver().onReceive(app, intent)
                idle()
            }

            reply("you zzreplybanzz")
            // The banned reply is not sent; the notification's reply history shows the ban-word
            // notice instead.
            assertEquals(app.getString(R.string.notification_direct_reply_ban_word),
                posted().extras.getCharSequenceArray(Notification.EXTRA_REMOTE_INPUT_HISTORY)!!.first().toString())
            reply("See you at six")
            // The clean reply reaches the room as the user's only text.
            awaitUntil { textsOf(room.id, me.id) == listOf("See you at six") }
        } finally {
            server.banWords -= "zzreplybanzz" to "general"
        }
    }

    @Test
    fun g9_promotionalStickerPackUnlocksOnceTheAppIsSharedOnLine() {
        val me = signIn("Gift")
        val friend = server.createAccount("Pun", "device-Pun").first
        server.createChatRoom(friend.id, me.id)
        // A 600 by 600 PNG is stored on the server as the pack's cover, and the pack holds one
        // sticker whose url points under media/none.
        val cover = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val pack = StubStickerPack(server.content.newId(), "Promo", null, server.storeMedia(Part("c", "c.png", "image/png", cover.toByteArray()))).apply {
            stickers += StubSticker(server.content.newId(), server.baseUrl + "media/none/s.png", "png", 10, 10)
        }
        server.content.stickerPacks += pack
        // The pack's id is listed as a promotion pack, and the LINE app's package is installed so
        // LINE can be offered as a share target.
        server.appSettings["promotion_sticker_pack_ids"] = pack.id.toString()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "jp.naver.line.android" })
        try {
            get<ChatRoomRepository>().fetchStickerPacks().blockingGet()
            val chat = openRoomFromChatTab("Pun") { pack.id in get<AppPreferences>().promotionStickerPackIdList }

            click(chat.findViewById(R.id.stickerButton))
            awaitUntil { views(chat.window.decorView).any { it.id == R.id.stickerPackCover && (it as ImageView).drawable != null } }
            val download = { tap(views(chat.window.decorView).first { it.id == R.id.stickerPackDownloadButton }) }
            download()
            // Twitter is not installed: no share, no reward
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
            idle()
            assertFalse(get<AppPreferences>().snsShareRewardClaimedForSticker)
            download()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 0)
            idle()
            val share = shadowOf(chat).nextStartedActivityForResult
            assertEquals("line", share.intent.data!!.scheme)
            shadowOf(chat).receiveResult(share.intent, Activity.RESULT_OK, null)
            awaitUntil { get<AppPreferences>().snsShareRewardClaimedForSticker }
            assertTrue(server.content.socialShares.any { it.userId == me.id && it.sns == "line" })

            // Unlocked, the pack downloads: a sticker the server can't give is told, and the download is offered again
            val shareList = ShadowDialog.getLatestDialog()
            idle()
            download()
            awaitUntil { ShadowDialog.getLatestDialog() !== shareList }
            // The newer dialog has no list, so it is not the share list, and the download button
            // is shown and enabled again.
            assertNull((ShadowDialog.getLatestDialog() as AlertDialog).listView)
            assertTrue(views(chat.window.decorView).first { it.id == R.id.stickerPackDownloadButton }.run { isShown && isEnabled })
        } finally {
            server.content.stickerPacks -= pack
        }
    }
}
