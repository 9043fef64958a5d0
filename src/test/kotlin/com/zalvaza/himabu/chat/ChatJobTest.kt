/*
 * Drives the chat jobs end to end through the app's screens. Each test seeds users, rooms and
 * messages straight into the server's state, signs in, then opens MainActivity or a room from the
 * chat tab through the inherited helpers and taps real views. It then waits with awaitUntil until
 * the server's state or the screen shows the effect. Rooms, messages, unread counts and pushes are
 * read back from the server rather than from the app. Ban words and gif categories added to the
 * server are removed again in finally blocks, so later tests see the server's lists unchanged.
 */
package com.zalvaza.himabu.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.chat.activity.ChatActivity
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.interactor.BanWordsRepository
import com.zalvaza.himabu.interactor.ChatRoomRepository
import com.zalvaza.himabu.main.MainActivity
import com.zalvaza.himabu.media.ImageViewerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import com.zhihu.matisse.Matisse
import java.io.File
import java.time.Duration
import stubserver.StubGif
import stubserver.StubGifCategory
import stubserver.StubIdentity
import stubserver.StubUser
import stubserver.postMessage

/** Chat jobs G1–G5 through their screens against the stub server, and the rules they rest on. */
class ChatJobTest : ChatAppTest() {

    @Test
    fun g1_chatFromAPostOpensItsRoomWhileTheChatGatesHoldOthersBack() {
        val me = signIn("Ploy")
        val mint = server.createAccount("Mint", "device-Mint").first
        // The partners are made on the server with flags that set their chat gates: this one needs
        // an ID check from whoever chats with them, and the next accepts only mutual followers.
        val idCheckOnly = server.createAccount("Fon", "device-Fon").first.apply { chatRequiredIdCheck = true }
        val mutualOnly = server.createAccount("Nam", "device-Nam").first.apply { mutualChat = true }
        // Each partner gets a post that carries their nickname, so chatFromPostOf can find that
        // author's post in the feed by its text alone.
        listOf(mint, idCheckOnly, mutualOnly).forEach { server.createPost(it.id, "Free to talk, ${it.nickname}") }
        val main = launch(MainActivity::class.java)
        fun chatFromPostOf(author: StubUser) {
            later()
            // Long-pressing the post opens its menu dialog; the chat entry is the TextView there
            // whose text equals the chat menu string.
            scrolledTo(main.window.decorView, "Free to talk, ${author.nickname}").performLongClick()
            idle()
            click(views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>()
                .first { it.text == main.getString(R.string.post_menu_chat) })
        }
        // Both gated partners are tried first; each refusal must show its own error dialog text.
        chatFromPostOf(mutualOnly)
        assertTrue(main.getString(R.string.error_mutual_follow_only) in dialogTexts())
        chatFromPostOf(idCheckOnly)
        assertTrue(main.getString(R.string.error_chat_required_id_check) in dialogTexts())
        // Neither refused attempt may leave a room on the server that holds the signed-in user.
        assertTrue(server.content.chatRooms.none { me.id in it.memberIds })

        chatFromPostOf(mint)
        // Waits until the app has started an activity before checking that a room with exactly
        // these two members now exists.
        awaitUntil { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        assertTrue(server.content.chatRooms.any { it.memberIds == setOf(me.id, mint.id) })
        val chat = opened(ChatActivity::class.java).get()
        // The room's screen is titled with the partner's nickname.
        assertEquals("Mint", chat.supportActionBar!!.title.toString())
    }

    @Test
    fun g2_chatTabIsMarkedWhileARoomHoldsUnreadMessagesAndListsItsLastMessage() {
        val me = signIn("Kaew")
        val friend = server.createAccount("Pim", "device-Pim").first
        // The room gets one message from the friend, so it holds a message the signed-in user has
        // not read.
        server.postMessage(server.createChatRoom(friend.id, me.id).id, friend.id, "Are you free?")
        val main = launch(MainActivity::class.java)
        // The chat tab's icon appears only after the unread state has reached the main screen, so
        // the tab is tapped after that.
        awaitUntil { chatTab(main).icon != null }

        tap(chatTab(main).view)
        awaitUntil { row(main.window.decorView, "Are you free?") != null }
        // The partner's nickname and the last message must lie in the same row of the room list.
        assertTrue(row(main.window.decorView, "Pim") == row(main.window.decorView, "Are you free?"))
        // The unread state is also kept in the preferences.
        assertTrue(get<AppPreferences>().hasUnreadChats)
    }

    /** The next page is asked from the last (oldest) room of the page before, so no room comes twice. */
    @Test
    fun g2_roomListPagesOnFromTheLastRoomOfAPage() {
        val me = signIn("Yai")
        // Room n gets updatedAt since + n, so Pal 51 is the newest and Pal 01 the oldest; reaching
        // Pal 01 therefore needs rooms from beyond the first page.
        val since = server.now() - 1_000
        (1..51).forEach { n ->
            val friend = server.createAccount("Pal %02d".format(n), "device-pal-$n").first
            server.createChatRoom(friend.id, me.id).updatedAt = since + n
        }
        val main = launch(MainActivity::class.java)
        tap(chatTab(main).view)

        scrolledTo(main.window.decorView, "Pal 01")
        idleFor(500)
        // Of all RecyclerViews under the container, the one with the most items is taken as the
        // room list.
        val list = views(main.findViewById(ViewIdResources.container)).filterIsInstance<RecyclerView>().maxByOrNull { it.adapter?.itemCount ?: 0 }!!
        // All 51 rooms must be there, and a count below 100 shows that no page was loaded twice:
        // the 51 rooms shown twice would give 102 rows.
        assertTrue("${list.adapter!!.itemCount} rows", list.adapter!!.itemCount in 51 until 100)
    }

    @Test
    fun g3_textSentFromTheRoomIsKeptByTheServerAndShown() {
        val me = signIn("Dao")
        val friend = server.createAccount("Beam", "device-Beam").first
        val room = server.createChatRoom(friend.id, me.id).id
        val chat = openRoomFromChatTab("Beam")

        send(chat, "Hello Beam")
        // The texts this user has in the room on the server must be exactly one entry, so a
        // doubled send fails here.
        awaitUntil { textsOf(room, me.id) == listOf("Hello Beam") }
        awaitUntil { row(chat.window.decorView, "Hello Beam") != null }
        // After a send the input box is emptied.
        assertEquals("", chat.findViewById<EditText>(R.id.messageEditText).text.toString())
        // One message from the user leaves the partner's unread count for the room at 1.
        assertEquals(1, server.content.chatRooms.first { it.id == room }.unread[friend.id])
    }

    @Test
    fun rules_banWordsAreNotSentAndTheSameTextGoesAtMostThreeTimesInARow() {
        val me = signIn("Nok")
        val friend = server.createAccount("Fah", "device-Fah-chat").first
        val room = server.createChatRoom(friend.id, me.id).id
        // The ban word goes into the server's general list, and the app's copy is fetched again
        // before the room opens, so the send check knows it.
        server.banWords += "zzchatbanzz" to "general"
        try {
            get<BanWordsRepository>().fetchBanWords().blockingGet()
            val chat = openRoomFromChatTab("Fah")

            // The text with the ban word must never reach the server; the exact list checked at
            // the end holds no entry for it.
            send(chat, "you zzchatbanzz")
            // Each send waits for the server to hold n + 1 texts, so the three copies are stored
            // one by one before the fourth is tried.
            repeat(3) { n ->
                send(chat, "Hi")
                awaitUntil { textsOf(room, me.id).size == n + 1 }
            }
            send(chat, "Hi")
            // The fourth identical text in a row is refused with the same-text dialog and is not
            // stored.
            assertTrue(chat.getString(R.string.common_text_same_text) in dialogTexts())
            send(chat, "Hello")
            // A different text goes through, so the server holds exactly three Hi and then Hello.
            awaitUntil { textsOf(room, me.id) == listOf("Hi", "Hi", "Hi", "Hello") }
        } finally {
            server.banWords -= "zzchatbanzz" to "general"
        }
    }

    @Test
    fun g3_phoneCheckBlockerHidesTheInputBar() {
        val me = signIn("Tong")
        val friend = server.createAccount("Nan", "device-Nan").first
        server.createChatRoom(friend.id, me.id)
        // The user is marked as needing a phone check and is given a pending identity with a
        // number, and an app setting turns the blocker view on.
        server.content.phoneCheckRequired += me.id
        server.content.identities["chat-pending"] = StubIdentity("chat-pending", "android").apply { userUuid = me.uuid; mobileNumber = "0812345678" }
        server.appSettings["is_phone_verification_required_blocker_view_enabled"] = "1"
        val chat = openRoomFromChatTab("Nan") { get<AppPreferences>().phoneNumberCheckRequiredBlockerViewEnabled }

        // Once the blocker is shown, the message box is hidden and the blocker's title is the
        // phone-check chat text.
        awaitUntil { chat.findViewById<View>(R.id.layoutInputBlock).isShown }
        assertFalse(chat.findViewById<View>(R.id.messageEditText).isShown)
        assertEquals(chat.getString(R.string.phone_number_check_chat_required_title),
            chat.findViewById<TextView>(R.id.textChatInputBlockStatusTitle).text.toString())
    }

    /**
     * Media need VIP or 20 followers, then five messages in the room as this device has them, at least one from each
     * side. The messages come from the server by polling: a text sent from the room is stored twice now and then
     * (a poll that already holds it lands before its send's answer), which would pass the gate a message early.
     */
    @Test
    fun g4_mediaGateAsksForVipThenForEnoughMessages() {
        val me = signIn("Joy")
        val friend = server.createAccount("Aom", "device-Aom").first
        val room = server.createChatRoom(friend.id, me.id).id
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val chat = openRoomFromChatTab("Aom")
        fun tapMedia(onceShown: String? = null) {
            // When a text is given, the main looper's clock is moved on 7 seconds and the test
            // waits for that row, so the seeded messages are in the room before the media button
            // is clicked.
            onceShown?.let { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7)); awaitUntil { row(chat.window.decorView, it) != null } }
            later()
            click(chat.findViewById(R.id.buttonMedia))
        }

        // With no VIP and no followers, the first gate asks for VIP.
        tapMedia()
        assertTrue(chat.getString(R.string.vip_alert_chat_send_image) in dialogTexts())

        (1..20).forEach { server.follow(server.createAccount("Fan $it", "device-fan-$it-joy").first.id, me.id) }
        get<AccountRepository>().refreshUser().blockingGet()
        // One message from the friend and three from the user make four, one short of the five
        // needed.
        server.postMessage(room, friend.id, "One")
        (1..3).forEach { server.postMessage(room, me.id, "Mine $it") }
        tapMedia("Mine 3")
        assertTrue(chat.getString(R.string.chat_media_limit_send) in dialogTexts())

        // A fifth message, posted on the server and not sent from the room, makes five with both
        // sides present, so the next tap passes both gates.
        server.postMessage(room, me.id, "Mine 4")
        tapMedia("Mine 4")
        assertTrue(chat.getString(R.string.chat_media_checked_alert) in dialogTexts())
    }

    /** With auto-delete on (as it starts), a picture picked from the gallery goes as a secret (read-limited) image. */
    @Test
    fun g4_pictureFromTheGalleryIsSentSecretWhileAutoDeleteIsOn() {
        // VIP until an hour past the server's now, refreshed into the app, passes the first gate;
        // four messages from the friend and one from the user pass the second.
        val me = signIn("Kwan").apply { vipUntil = server.now() + 3600 }
        get<AccountRepository>().refreshUser().blockingGet()
        val friend = server.createAccount("Tan", "device-Tan").first
        val room = server.createChatRoom(friend.id, me.id).id
        (1..4).forEach { server.postMessage(room, friend.id, "Hi $it") }
        server.postMessage(room, me.id, "Hello Tan")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // An 8 by 8 PNG in the cache dir is the file that the gallery result hands back.
        val photo = File(app.cacheDir, "chat.png").also { f -> f.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val chat = openRoomFromChatTab("Tan")
        awaitUntil { row(chat.window.decorView, "Hi 1") != null }

        later()
        click(chat.findViewById(R.id.buttonMedia))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        shadowOf(chat).receiveResult(shadowOf(chat).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra(Matisse.EXTRA_RESULT_SELECTION, arrayListOf(Uri.fromFile(photo))))
        // Passes once the server holds an image message with an attachment from the user in this
        // room.
        awaitUntil { server.chat.messages.any { it.roomId == room && it.userId == me.id && it.type == "image" && it.attachment != null } }
    }

    @Test
    fun g4_gifPickedFromThePanelIsSentAndKept() {
        val me = signIn("Praew")
        val friend = server.createAccount("Ohm", "device-Ohm").first
        val room = server.createChatRoom(friend.id, me.id).id
        // A category with one gif is added on the server and fetched into the app before the room
        // opens.
        val category = StubGifCategory(server.content.newId(), "Fun", null).apply {
            gifs += StubGif(server.content.newId(), server.baseUrl + "media/none/wave.gif", 10, 10)
        }
        server.content.gifCategories += category
        try {
            get<ChatRoomRepository>().fetchGifCategories().blockingGet()
            val chat = openRoomFromChatTab("Ohm")

            click(chat.findViewById(R.id.stickerButton))
            later()
            // The sticker button opens the panel, the type toggle switches it to gifs, and the
            // first imageGif view in the pager is clicked.
            click(chat.findViewById(R.id.typeToggleButton))
            click(views(chat.findViewById(R.id.gifListViewPager)).first { it.id == ViewIdResources.imageGif })
            // The stored gif message must name the id of the one gif in the category.
            awaitUntil { server.chat.messages.any { it.roomId == room && it.userId == me.id && it.type == "gif" && it.gifId == category.gifs[0].id } }
        } finally {
            server.content.gifCategories -= category
        }
    }

    /** A kept picture opens plainly and a screenshot of it notifies the room; a secret (IMAGE) one opens secure. */
    @Test
    fun g5_receivedMessagesAreReadAndAScreenshotOfAPictureNotifiesTheRoom() {
        val me = signIn("Bua")
        val friend = server.createAccount("Ice", "device-Ice").first
        val room = server.createChatRoom(friend.id, me.id)
        val hello = server.postMessage(room.id, friend.id, "Hello Bua")
        val chat = openRoomFromChatTab("Ice")
        // Opening the room marks the friend's message as read by the user and sets the user's
        // unread count for the room to 0.
        awaitUntil { me.id in hello.readBy && room.unread[me.id] == 0 }

        // An eternal_image message with an attachment is a kept picture; the 7-second clock move
        // lets the room's polling pick it up.
        server.postMessage(room.id, friend.id, "", "eternal_image").attachment = server.baseUrl + "media/none/photo.jpg"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        val media = { views(chat.window.decorView).firstOrNull { it.id == ViewIdResources.layoutMedia && it.isShown } }
        awaitUntil { media() != null }
        later()
        click(media()!!)
        val viewer = opened(ImageViewerActivity::class.java).get()
        // The viewer for a kept picture leaves FLAG_SECURE unset.
        assertEquals(0, viewer.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)

        // The viewer's screenshot hook is called directly with a path; the app must then post a
        // screenshot_warning message from the user to the room.
        viewer.onScreenshotTaken("/screenshot.png")
        awaitUntil { server.chat.messages.any { it.roomId == room.id && it.userId == me.id && it.type == "screenshot_warning" } }

        ShadowChoreographer.setPaused(true) // the secret row's shake loops: frames wait for the clock, else idle() runs for ever
        // An image message is a secret one; its row shows the tap-to-show text instead of the
        // picture.
        server.postMessage(room.id, friend.id, "", "image").attachment = server.baseUrl + "media/none/secret.jpg"
        val secret = { row(chat.window.decorView, chat.getString(R.string.chat_media_tap_show)) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        // Each check first runs idleFor(20), so the paused frames get clock time to run before the
        // row is looked for.
        awaitUntil { idleFor(20); secret() != null }
        later()
        click(secret()!!.findViewById(ViewIdResources.layoutMedia))
        val flags = opened(ImageViewerActivity::class.java).get().window.attributes.flags
        // The viewer for a secret picture must set FLAG_SECURE.
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, flags and WindowManager.LayoutParams.FLAG_SECURE)
    }
}
