package com.zalvaza.himabu.main

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.account.AccountManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.annotation.GraphicsMode

/** A new account's home tabs list what the server holds: others' posts, groups, chat rooms and follows, its own posts. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeTabsTest : AppTest() {

    /** The on-screen list under [root] with the most rows. */
    private fun shownList(root: View): RecyclerView? = views(root).filterIsInstance<RecyclerView>()
        .filter { it.isShown && it.getGlobalVisibleRect(Rect()) }.maxByOrNull { it.adapter?.itemCount ?: 0 }

    /** Waits for five rows and the ad slot a user who is not VIP gets, then scrolls through them: each of [texts] shows. */
    private fun assertShowsRows(root: () -> View, texts: List<String>) {
        awaitUntil { (shownList(root())?.adapter?.itemCount ?: 0) >= 6 }
        val list = shownList(root())!!
        val shown = mutableSetOf<String>()
        do {
            views(list).mapNotNullTo(shown) { (it as? TextView)?.text?.toString() }
            val more = list.canScrollVertically(1)
            list.scrollBy(0, list.height / 2)
        } while (more)
        assertTrue("$texts in $shown", texts.all { text -> shown.any { text in it } })
    }

    /** Lets a pager's page change run: a device draws frames, and drawing is what moves the pager's scroll. */
    private fun drawFramesFor(root: View, millis: Long) = repeat((millis / 20).toInt()) {
        root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
        idleFor(20)
    }

    @Test
    fun everyHomeTabShowsRowsTheServerComputed() {
        val (me, token) = server.createAccount("Ploy", "this-device")
        val friends = (1..5).map { server.createAccount("Friend $it", "device-$it").first }
        friends.forEach {
            server.createPost(it.id, "Hello from ${it.nickname}")
            server.createPost(me.id, "My post ${it.id}")
            server.createGroup(it.id, "Group of ${it.nickname}")
            server.createChatRoom(it.id, me.id)
            server.follow(it.id, me.id)
        }
        get<AccountManager>().login(me.id, token)
        val main = launch(MainActivity::class.java)
        val tabs = views(main.window.decorView).filterIsInstance<TabLayout>().last()
        val content = { main.findViewById<View>(ViewIdResources.container)!! }

        assertShowsRows(content, friends.map { "Hello from ${it.nickname}" })
        tap(tabs.getTabAt(MainActivity.Tab.GROUP.ordinal)!!.view)
        assertShowsRows(content, friends.map { "Group of ${it.nickname}" })
        tap(tabs.getTabAt(MainActivity.Tab.CHAT.ordinal)!!.view)
        assertShowsRows(content, friends.map { it.nickname })
        tap(tabs.getTabAt(MainActivity.Tab.NEWS.ordinal)!!.view)
        tap(views(content()).filterIsInstance<TabLayout>().first().getTabAt(1)!!.view)
        drawFramesFor(content(), 800)
        assertShowsRows(content, friends.map { it.nickname })
        tap(tabs.getTabAt(MainActivity.Tab.MY_PAGE.ordinal)!!.view)
        assertShowsRows(content, friends.map { "My post ${it.id}" })
    }
}
