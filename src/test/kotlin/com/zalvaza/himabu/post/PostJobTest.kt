package com.zalvaza.himabu.post

import android.app.Activity
import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.main.MainActivity
import com.zalvaza.himabu.post.create.CreatePostActivity
import org.junit.Assert.assertEquals
import org.koin.standalone.get
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubPost
import stubserver.StubUser

/** What the post job tests share: a signed-in user, the rows of a post list, the composer's send button. */
abstract class PostJobTest : AppTest() {

    /** Signs a new account [nickname] in on this device. */
    fun logIn(nickname: String): StubUser = logIn(server.createAccount(nickname, "device-$nickname").first)

    /** Signs [user] in on this device, as the server knows them now. */
    fun logIn(user: StubUser): StubUser {
        get<AccountManager>().login(user.id, synchronized(server) { server.issueToken(user) })
        get<AccountRepository>().refreshUser().blockingGet()
        return user
    }

    fun account(nickname: String): StubUser = server.createAccount(nickname, "device-$nickname").first

    /** A post of [user] the server stores as the app would have sent it, shaped by [shape]. */
    fun post(user: StubUser, text: String, shape: StubPost.() -> Unit = {}): StubPost =
        synchronized(server) { server.createPost(user.id, text).apply(shape) }

    /** Taps [view] a while after the last tap, past the app's one-second tap throttles. */
    fun tapLater(view: View) {
        clockOffset += 2_000
        tap(view)
    }

    /** Clicks [view] (shown or not) a while after the last tap. */
    fun clickLater(view: View) = tapAfterThrottle(view)

    fun home(): MainActivity = launch(MainActivity::class.java)

    /** The row of an on-screen post list under [root] whose own text holds [text], once the list shows it. */
    fun postRow(root: () -> View, text: String): View {
        var row: View? = null
        awaitUntil {
            val lists = views(root()).filterIsInstance<RecyclerView>().filter { it.isShown && it.getGlobalVisibleRect(Rect()) }
            row = lists.flatMap { list -> (0 until list.childCount).map { list.getChildAt(it) } }.firstOrNull { child ->
                child.findViewById<TextView>(ViewIdResources.textText)?.text?.contains(text) == true
            }
            if (row == null) lists.forEach { if (it.canScrollVertically(1)) it.scrollBy(0, it.height / 2) else it.scrollToPosition(0) }
            row != null
        }
        return row!!
    }

    /** Taps [part] of the row of [text] under [root] once it is on screen. */
    fun tapInPost(root: () -> View, text: String, part: (View) -> View) = tapLater(onScreen { part(postRow(root, text)) })

    fun shownTexts(root: View): List<String> =
        views(root).filter { it.isShown && it.id == ViewIdResources.textText }.map { (it as TextView).text.toString() }

    /** Presses and releases the composer's send button, as a finger does. */
    fun send(composer: CreatePostActivity) {
        val button = views(composer.window.decorView).filterIsInstance<TextView>().first { it.text == composer.getString(R.string.common_send) }
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
            button.dispatchTouchEvent(MotionEvent.obtain(time, time, action, button.width / 2f, button.height / 2f, 0))
        }
        idle()
    }

    /** Opens the composer [host] started, lets [fill] write the post, sends it and hands the result back to [host]. */
    fun compose(host: Activity, fill: (CreatePostActivity) -> Unit = {}): CreatePostActivity {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(CreatePostActivity::class.java.name, intent?.component?.className)
        val composer = Robolectric.buildActivity(CreatePostActivity::class.java, intent).setup().get()
        idle()
        fill(composer)
        send(composer)
        if (composer.isFinishing) {
            shadowOf(host).receiveResult(intent, shadowOf(composer).resultCode, shadowOf(composer).resultIntent)
            idle()
        }
        return composer
    }

    /** Types [text] into the composer's text box. */
    fun CreatePostActivity.write(text: String) {
        views(window.decorView).filterIsInstance<android.widget.EditText>().first().setText(text)
        idle()
    }

    /** The content views the row of a post added for its kind (images, video, survey, repost...). */
    fun content(row: View): List<View> = row.findViewById<android.view.ViewGroup>(ViewIdResources.viewPostContent).let { group ->
        (0 until group.childCount).map { group.getChildAt(it) }
    }

    /** Picks the action titled [title] from the post menu shown on [host]. */
    fun pickMenuAction(host: FragmentActivity, title: Int) {
        fun all(manager: FragmentManager): List<Fragment> = manager.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }
        var menu: BottomSheetMenuDialog? = null
        awaitUntil { menu = all(host.supportFragmentManager).filterIsInstance<BottomSheetMenuDialog>().lastOrNull { it.view != null }; menu != null }
        clickLater(views(menu!!.requireView()).filterIsInstance<TextView>().first { it.text == host.getString(title) })
    }

    /** The posts the server holds, newest last. */
    fun serverPosts(): List<StubPost> = synchronized(server) { server.content.posts.toList() }

    fun awaitServer(done: () -> Boolean) = awaitUntil { synchronized(server) { done() } }

    fun isShownOnScreen(view: View) = view.visibility == View.VISIBLE && view.isShown
}
