/*
 * Opens the conversation, hashtag and first-post welcome screens from intents and checks what each
 * lists. ConversationActivity is built with three kinds of intent: a whole conversation, a list of
 * chosen post ids and a post's related posts. The hashtag screen, opened from a himabu-hashtag
 * view URI, must list only posts with that exact tag. The welcome screen's like-all button must
 * like each seeded first post once.
 */
package com.zalvaza.himabu.post

import android.content.Intent
import android.net.Uri
import android.view.View
import com.zalvaza.himabu.firstpostpromote.FirstPostPromoteActivity
import com.zalvaza.himabu.post.activity.ConversationActivity
import com.zalvaza.himabu.post.activity.HashtagActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** E6 a thread, a list of picked posts and a reply's related posts; E7 a hashtag's timeline and the first-post welcome's "like all". */
class ThreadHashtagJobTest : PostJobTest() {

    /**
     * Builds and sets up a ConversationActivity for the given intent and returns it.
     */
    private fun conversation(intent: Intent) = Robolectric.buildActivity(ConversationActivity::class.java, intent).setup().get()

    @Test
    fun aThreadListsItsRepliesAndPickedAndRelatedPostsOpen() {
        logIn("Ice")
        val friend = account("Joy")
        val root = post(friend, "trip plans")
        // The reply is linked to the root by both inReplyTo and conversationId.
        val reply = post(account("Kai"), "I can drive") { inReplyTo = root.id; conversationId = root.id }
        val other = post(friend, "unrelated thought")
        val app = RuntimeEnvironment.getApplication()

        val thread = conversation(ConversationActivity.buildConversationIntent(app, root.id))
        postRow({ thread.window.decorView }, "trip plans")
        postRow({ thread.window.decorView }, "I can drive")
        // A post by the same friend that is outside the conversation must not appear in it.
        assertFalse(shownTexts(thread.window.decorView).any { "unrelated" in it })

        // The picked list is given other before reply, and both must be shown.
        val picked = conversation(ConversationActivity.buildPostsIntent(app, listOf(other.id, reply.id)))
        postRow({ picked.window.decorView }, "unrelated thought")
        postRow({ picked.window.decorView }, "I can drive")

        val related = conversation(ConversationActivity.buildIntent(app, reply.id, onlyRelated = true))
        postRow({ related.window.decorView }, "I can drive")
    }

    @Test
    fun aHashtagListsItsPostsAndTheWelcomeLikesEveryFirstPost() {
        val me = logIn("Mew")
        val newcomers = listOf(account("New one"), account("New two"))
        // Each first post carries the same tag and its author's nickname, so the rows can be told
        // apart.
        val firsts = newcomers.map { post(it, "hello everyone, I am ${it.nickname} #โพสต์แรก") }
        post(account("Tea fan"), "green or black? #tea")
        // #teatime starts with "tea", so this post tests that the #tea screen does not match on a
        // prefix.
        post(account("Coffee fan"), "just coffee #teatime")

        val hashtag = Robolectric.buildActivity(HashtagActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("himabu-hashtag://tag#tea"))).setup().get()
        postRow({ hashtag.window.decorView }, "green or black?")
        // Only the #tea post shows, and the #teatime post's "coffee" text is absent.
        assertFalse(shownTexts(hashtag.window.decorView).any { "coffee" in it })

        val welcome = Robolectric.buildActivity(FirstPostPromoteActivity::class.java).setup().get()
        postRow({ welcome.window.decorView }, "I am New two")
        tapLater(welcome.findViewById<View>(com.bralevio.himabuThai.R.id.likeAllButton))
        awaitServer { firsts.all { me.id in it.likers } }
        // Exactly two like activities by me, one for each first post, so no post is liked twice.
        assertTrue(server.content.activities.count { it.type == "like" && it.actorId == me.id } == 2)
        assertEquals(2, firsts.count { me.id in it.likers })
    }
}
