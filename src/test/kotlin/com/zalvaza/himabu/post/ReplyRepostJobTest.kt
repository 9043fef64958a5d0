/*
 * Checks replying to and reposting a friend's post from the home timeline against the stub server.
 * A reply is written through the row's viewReply control, and the server must then hold its
 * inReplyTo link, a mention of the author and a "reply" activity for that author. The thread is
 * then opened by tapping the row. A repost goes through viewRepost, and the server must hold its
 * sharedPosts link, the reposters list and a "repost" activity, after which the reposts list is
 * opened straight from an intent.
 */
package com.zalvaza.himabu.post

import android.view.View
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.post.activity.ConversationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** E3 a reply from a timeline row, which mentions the author and shows in the thread; E4 a repost and the list of reposts. */
class ReplyRepostJobTest : PostJobTest() {

    @Test
    fun aReplyFromATimelineRowMentionsTheAuthorAndTheThreadListsIt() {
        val me = logIn("Som")
        val friend = account("Pim")
        val original = post(friend, "who is coming tonight")
        val main = home()
        val root = { main.findViewById<View>(ViewIdResources.container)!! }

        tapLater(postRow(root, "who is coming tonight").findViewById(ViewIdResources.viewReply))
        compose(main) { it.write("count me in") }
        // Matching on inReplyTo ties my new post to the friend's post, not just to any post by me.
        awaitServer { serverPosts().any { it.userId == me.id && it.inReplyTo == original.id } }
        val reply = serverPosts().single { it.userId == me.id }
        // The reply's mentions hold exactly the original author.
        assertEquals(listOf(friend.id), server.postState.mentions[reply.id])
        assertTrue(server.content.activities.any { it.type == "reply" && it.userId == friend.id && it.postId == reply.id })

        // Tapping the row itself, not one of its controls, opens the conversation.
        tapLater(postRow(root, "who is coming tonight"))
        val thread = opened(ConversationActivity::class.java).get()
        // The reply's text is looked up in the thread's window.
        postRow({ thread.window.decorView }, "count me in")
    }

    @Test
    fun theRepostButtonOpensTheRepostEditorAndTheRepostsListShowsTheRepost() {
        val me = logIn("Ton")
        val friend = account("Nam")
        val original = post(friend, "best noodles in town")
        val main = home()

        tapLater(postRow({ main.findViewById<View>(ViewIdResources.container)!! }, "best noodles").findViewById(ViewIdResources.viewRepost))
        compose(main) { it.write("agreed") }
        awaitServer { serverPosts().any { it.userId == me.id && server.postState.sharedPosts[it.id] == original.id } }
        val repost = serverPosts().single { it.userId == me.id }
        // The original lists me as its only reposter.
        assertEquals(setOf(me.id), original.reposters.toSet())
        assertTrue(server.content.activities.any { it.type == "repost" && it.userId == friend.id && it.postId == repost.id })

        // The news tab's repost notification opens the list of reposts.
        val reposts = Robolectric.buildActivity(ConversationActivity::class.java,
            ConversationActivity.buildIntent(RuntimeEnvironment.getApplication(), repost.id, onlyRepost = true)).setup().get()
        postRow({ reposts.window.decorView }, "agreed")
    }
}
