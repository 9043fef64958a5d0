/*
 * Records one news entry of each type on the stub server, each from its own actor named after the
 * type. It then opens the news tab, and on each of its first two pages finds every entry's row and
 * checks which activity a tap on it starts. The two maps keep insertion order, and their order in
 * the list gives the page index: important types on page 0, reactions on page 1. Rows are found by
 * message text that contains the actor's name.
 */
package com.zalvaza.himabu.notification

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.follow.activity.FollowActivity
import com.zalvaza.himabu.follow.activity.FollowRequestActivity
import com.zalvaza.himabu.group.activity.GroupActivity
import com.zalvaza.himabu.main.MainActivity
import com.zalvaza.himabu.post.activity.ConversationActivity
import com.zalvaza.himabu.post.activity.PostLikeActivity
import com.zalvaza.himabu.profile.activity.ProfileActivity
import com.zalvaza.himabu.review.activity.ReviewActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubserver.recordActivity

/** I1: the news tab's rows of each kind the server records (important ones, then reactions) open their targets. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ActivityFeedJobTest : AppTest() {

    @Test
    fun eachKindOfRowOpensItsTarget() {
        val (me, token) = server.createAccount("Mali", "device-feed")
        val post = server.createPost(me.id, "Feed post")
        // Maps each type key to the activity a row of that type must start; linkedMapOf keeps the
        // walk below in this order.
        val important = linkedMapOf<String, Class<out Activity>>("follow_request" to FollowRequestActivity::class.java,
            "follow_accepted" to ProfileActivity::class.java, "profile_screenshot" to ProfileActivity::class.java,
            "review_pending" to ReviewActivity::class.java, "group_created" to GroupActivity::class.java)
        val reactions = linkedMapOf<String, Class<out Activity>>("follow" to FollowActivity::class.java,
            "like" to PostLikeActivity::class.java, "reply" to ConversationActivity::class.java, "repost" to ConversationActivity::class.java)
        (important + reactions).keys.forEach { type ->
            val actor = server.createAccount("By $type", "device-feed-$type").first
            // Only group_created entries carry a group; the others pass null.
            val group = if (type == "group_created") server.createGroup(actor.id, "Group of $type").id else null
            synchronized(server) { server.recordActivity(me.id, type, actor.id, post.id, group) }
        }
        get<AccountManager>().login(me.id, token)
        val main = launch(MainActivity::class.java)
        tap(views(main.window.decorView).filterIsInstance<TabLayout>().last().getTabAt(MainActivity.Tab.NEWS.ordinal)!!.view)
        val content = main.findViewById<View>(ViewIdResources.container)

        // forEachIndexed supplies the page index, so the important map must stay first in the
        // list.
        listOf(important, reactions).forEachIndexed { tab, targets ->
            tap(views(content).filterIsInstance<TabLayout>().first().getTabAt(tab)!!.view)
            // Drawing frames lets the pager's page change run before rows are searched.
            drawFrames(content, 800)
            targets.forEach { (type, target) ->
                var row: View? = null
                awaitUntil {
                    // Drawing on every try keeps the list laying out rows as they load.
                    drawFrames(content, 40)
                    row = views(content).filterIsInstance<RecyclerView>().filter { it.isShown }.flatMap { views(it) }
                        .firstOrNull { it.id == ViewIdResources.message && "By $type " in "${(it as TextView).text} " }
                    row != null
                }
                var parent = row!!
                // Climbs from the message view to the row's root, the direct child of the
                // RecyclerView, which takes the click.
                while (parent.parent !is RecyclerView) parent = parent.parent as View
                val app = shadowOf(RuntimeEnvironment.getApplication())
                // Drains the intents already recorded, so the one checked next comes from this
                // tap.
                while (app.nextStartedActivity != null) Unit
                tapAfterThrottle(parent)
                // peek leaves the intent in place for the assertion that takes it.
                awaitUntil { app.peekNextStartedActivity() != null }
                assertEquals(type, target.name, app.nextStartedActivity.component!!.className)
            }
        }
    }
}
