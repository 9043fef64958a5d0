/*
 * Tests likes, the likers list, unliking and a survey vote against the stub server, plus the daily
 * like limit for a user who is not VIP. The first test taps a row's like view and like count and a
 * survey choice, then polls the server's post, activity log and survey for the change. The second
 * lowers the server's daily quota to one so the second like is refused, checks the dialog and that
 * its button opens the VIP screen. The after-test hook restores the quota.
 */
package com.zalvaza.himabu.post

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.post.activity.PostLikeActivity
import com.zalvaza.himabu.vip.VipActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import stubserver.StubSurvey
import stubserver.StubSurveyChoice

/** E5: like, the likers from a row's like count, unlike, a survey vote; the daily like quota of a user who is not VIP. */
class LikeJobTest : PostJobTest() {

    /**
     * Runs after each test and sets the quota back to 100, whatever the test set it to.
     */
    @After
    fun restoreQuota() = synchronized(server) { server.postState.dailyLikeQuota = 100 }

    @Test
    fun aLikeShowsInTheLikersFromTheCountAndAnUnlikeAndASurveyVoteReachTheServer() {
        val me = logIn("Jan")
        val friend = account("Fon")
        // The post already has one liker, so its count is shown and tapping it opens the likers
        // list.
        val liked = post(friend, "sunset at the pier") { likers += account("Mai").id }
        val survey = StubSurvey(server.content.newId(), false).also { s -> listOf("rice", "noodles").forEach { s.choices += StubSurveyChoice(server.content.newId(), it) } }
        // A survey post is linked to its choices through the server's map keyed by post id.
        post(friend, "lunch?") { postType = "survey"; server.postState.surveys[id] = survey }
        val main = home()
        // A function, so each lookup finds the container as it is now.
        val root = { main.findViewById<View>(ViewIdResources.container)!! }

        tapLater(postRow(root, "sunset").findViewById(ViewIdResources.viewLike))
        awaitServer { me.id in liked.likers }
        // The like is also recorded as an activity for the post's owner.
        assertTrue(server.content.activities.any { it.type == "like" && it.userId == friend.id && it.postId == liked.id })
        tapLater(postRow(root, "sunset").findViewById(ViewIdResources.textLikeCount))
        val likers = opened(PostLikeActivity::class.java).get()
        val jans = { views(likers.window.decorView).count { it.isShown && (it as? TextView)?.text?.contains("Jan") == true } }
        awaitUntil { jans() > 0 }
        val list = views(likers.window.decorView).filterIsInstance<RecyclerView>().first { it.isShown }
        repeat(3) { list.scrollBy(0, 5_000); idleFor(300) } // each end of the list asks for the next page
        // Paging to the end must not list the user twice.
        assertEquals(1, jans())

        // A second tap on the same like view removes the like.
        tapLater(postRow(root, "sunset").findViewById(ViewIdResources.viewLike))
        awaitServer { me.id !in liked.likers }

        tapLater(views(postRow(root, "lunch?")).first { (it as? TextView)?.text == "noodles" })
        // noodles is the second choice added above, so its voters hold the vote.
        awaitServer { me.id in survey.choices[1].voters }
    }

    @Test
    fun aLikeBeyondTheDailyQuotaSuggestsVipToAUserWhoIsNotVip() {
        logIn("Ben")
        // With a quota of one, the first like goes through and the second is refused.
        server.postState.dailyLikeQuota = 1
        val friend = account("Gun")
        post(friend, "first photo")
        post(friend, "second photo")
        val main = home()
        val root = { main.findViewById<View>(ViewIdResources.container)!! }

        tapLater(postRow(root, "first photo").findViewById(ViewIdResources.viewLike))
        tapLater(postRow(root, "second photo").findViewById(ViewIdResources.viewLike))
        awaitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.error_like_quota_exceeded_title), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        opened(VipActivity::class.java)
        // The refused like leaves the row's count at zero.
        assertEquals("0", postRow(root, "second photo").findViewById<TextView>(ViewIdResources.textLikeCount).text)
    }
}
