/*
 * Checks share cards and sharing a group to the timeline. The first test links a repost and a
 * shareable_group post on the server through sharedPosts and sharedGroups. It then taps each
 * card's content and reads the intent the app started, checking its target activity and id extra.
 * The second test opens a group screen, shares the group from its more menu with composed text,
 * and then posts into the group through the group timeline fragment's composer.
 */
package com.zalvaza.himabu.post

import android.view.View
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.group.activity.GroupActivity
import com.zalvaza.himabu.post.activity.ConversationActivity
import com.zalvaza.himabu.post.timeline.TimelineFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** E9: a repost card opens the reposted post and a group-share card the group; a group shared to the timeline. */
class ShareJobTest : PostJobTest() {

    @Test
    fun repostAndGroupShareCardsOpenWhatTheyShare() {
        logIn("Yok")
        val friend = account("Bow")
        val original = post(friend, "the original words")
        // The repost is linked to the original through sharedPosts, keyed by the new post's id.
        post(friend, "worth reading") { postType = "repost"; server.postState.sharedPosts[id] = original.id }
        val group = server.createGroup(friend.id, "Hiking")
        post(friend, "come hike") { postType = "shareable_group"; server.postState.sharedGroups[id] = group.id }
        val main = home()
        val root = { main.findViewById<View>(ViewIdResources.container)!! }

        tapInPost(root, "worth reading") { content(it).single() }
        // The started conversation must carry the reposted post's id, not the id of the repost
        // itself.
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ConversationActivity::class.java.name, opened.component!!.className)
        assertEquals(original.id, opened.getLongExtra("post_id", 0))

        tapInPost(root, "come hike") { content(it).single() }
        // Unlike the repost card, the group card's started activity is waited for before it is
        // read.
        awaitUntil { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        val groupScreen = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(GroupActivity::class.java.name, groupScreen.component!!.className)
        assertEquals(group.id, groupScreen.getLongExtra("group_id", 0))
    }

    @Test
    fun aGroupIsSharedToTheTimelineFromItsMenuAndItsTimelineComposerPostsToIt() {
        val me = logIn("Cake")
        val group = server.createGroup(me.id, "Board games")
        val screen = Robolectric.buildActivity(GroupActivity::class.java, GroupActivity.createIntent(RuntimeEnvironment.getApplication(), group.id)).setup().get()
        // The group timeline fragment must exist before the more menu is used, and the same tag is
        // used below to reach its composer.
        awaitUntil { screen.supportFragmentManager.findFragmentByTag("group_timeline_fragment") != null }
        tapMenuItem(screen, R.string.menu_more)
        pickMenuAction(screen, R.string.group_menu_share_timeline)
        compose(screen) { it.write("join our table") }
        awaitServer { serverPosts().any { it.userId == me.id && server.postState.sharedGroups[it.id] == group.id && it.text == "join our table" } }

        (screen.supportFragmentManager.findFragmentByTag("group_timeline_fragment") as TimelineFragment).onCreatePostClick()
        // Here the composer is opened by calling onCreatePostClick on the fragment directly, not
        // through a view.
        compose(screen) { it.write("game night on friday") }
        // This post is matched by groupId, so it must be posted into the group rather than just
        // sharing it.
        awaitServer { serverPosts().any { it.groupId == group.id && it.text == "game night on friday" } }
    }
}
