package com.zalvaza.himabu.chat

import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.himabuThai.R
import com.google.android.material.tabs.TabLayout
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.chat.activity.ChatActivity
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.main.MainActivity
import org.koin.standalone.get
import org.robolectric.shadows.ShadowDialog
import stubserver.StubUser

/** What the chat job tests share: a signed-in account, the chat tab's rooms, the input bar, the dialog shown. */
abstract class ChatAppTest : AppTest() {

    /** Moves the app's clock past the one-second throttle of taps and chat entries. */
    fun later() {
        clockOffset += 2_000
    }

    /** An account signed in on this device by email, its profile loaded. */
    fun signIn(name: String): StubUser {
        val email = "${name.lowercase()}@chat.example"
        val user = server.createAccount(name, "device-$name", email, "secret1").first
        get<AccountRepository>().loginWithEmail(email, "secret1").blockingGet()
        idle()
        return user
    }

    /** The list row (a RecyclerView's child) under [root] that shows [text]. */
    fun row(root: View, text: String): View? =
        views(root).filterIsInstance<TextView>().filter { it.isShown && text in it.text }.mapNotNull { rowOf(it) }.firstOrNull()

    private fun rowOf(view: View): View? {
        var child = view
        while (true) {
            val parent = child.parent as? View ?: return null
            if (parent is RecyclerView) return child
            child = parent
        }
    }

    /** Waits for the row under [root] that shows [text], scrolling the shown lists down to it. */
    fun scrolledTo(root: View, text: String): View {
        awaitUntil {
            row(root, text) != null ||
                false.also { views(root).filterIsInstance<RecyclerView>().filter { it.isShown }.forEach { it.scrollBy(0, it.height / 3) } }
        }
        return row(root, text)!!
    }

    fun chatTab(main: MainActivity) = main.findViewById<TabLayout>(R.id.homeTabLayout).getTabAt(MainActivity.Tab.CHAT.ordinal)!!

    /** From the home screen's chat tab (once [ready]), the room whose row shows [name]. */
    fun openRoomFromChatTab(name: String, ready: () -> Boolean = { true }): ChatActivity {
        val main = launch(MainActivity::class.java)
        awaitUntil(ready)
        tap(chatTab(main).view)
        awaitUntil { row(main.window.decorView, name) != null }
        tap(row(main.window.decorView, name)!!)
        return opened(ChatActivity::class.java).get()
    }

    /** Types [text] and taps the send button (a touch down and up, as a finger does). */
    fun send(chat: ChatActivity, text: String) {
        chat.findViewById<EditText>(R.id.messageEditText).setText(text)
        val button = chat.findViewById<View>(R.id.buttonSend)
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { button.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 0f, 0f, 0)) }
        idle()
    }

    /** The texts the dialog shown last holds. */
    fun dialogTexts(): List<String> =
        views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    fun textsOf(room: Long, userId: Long) = server.chat.messages.filter { it.roomId == room && it.userId == userId }.map { it.text }
}
