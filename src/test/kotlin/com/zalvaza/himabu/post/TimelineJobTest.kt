/*
 * Seeds the stub server with a followed friend's posts of each kind (text, images, video, survey,
 * repost and group share) plus a stranger's reply. It then opens the home timelines and checks how
 * each row binds, through the class of the view in the row's content. Next, the no-reply mode is
 * switched on through its dialog, after which the stranger's reply must disappear. Finally, the
 * timeline pager is moved to the following tab and to the all tab, where a user who is not VIP
 * sees the become-VIP text.
 */
package com.zalvaza.himabu.post

import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import com.bralevio.himabuThai.R
import androidx.viewpager.widget.ViewPager
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.post.customview.PostImageGridView
import com.zalvaza.himabu.post.customview.PostItemRepostView
import com.zalvaza.himabu.post.customview.PostShareGroupView
import com.zalvaza.himabu.post.customview.SurveyView
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.standalone.get
import stubserver.Part
import stubserver.StubSurvey
import stubserver.StubSurveyChoice
import java.io.ByteArrayOutputStream

/** E1: the home timelines list what the server computed, each kind of post binding its content. */
class TimelineJobTest : PostJobTest() {

    /**
     * Makes a multipart attachment holding a real 4 by 4 PNG, encoded by Bitmap.compress into a
     * byte array.
     */
    private fun png(): Part = Part("attachment", "a.png", "image/png",
        ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())

    @Test
    fun homeTimelinesBindEveryKindOfPostFollowingAndNoReplyModesAndTheAllTabOnlyForVip() {
        val me = logIn("Nok")
        val friend = account("Friend")
        val stranger = account("Stranger")
        server.follow(me.id, friend.id)
        val text = post(friend, "plain words")
        post(friend, "two photos") { postType = "image"; attachments += listOf(server.storeMedia(png()), server.storeMedia(png())) }
        // The video is stored as a 64-byte array under a video/mp4 type, and its row is only
        // checked for having some content.
        post(friend, "a clip") { postType = "video"; server.postState.videos[id] = listOf(server.storeMedia(Part("v", "v.mp4", "video/mp4", ByteArray(64)))) }
        post(friend, "which one?") {
            postType = "survey"
            // The survey gets two choices, each with a fresh id from newId.
            server.postState.surveys[id] = StubSurvey(server.content.newId(), false).also { s ->
                listOf("tea", "coffee").forEach { s.choices += StubSurveyChoice(server.content.newId(), it) }
            }
        }
        post(friend, "look at this") { postType = "repost"; server.postState.sharedPosts[id] = text.id }
        val group = server.createGroup(friend.id, "Tea club")
        post(friend, "join us") { postType = "shareable_group"; server.postState.sharedGroups[id] = group.id }
        // The stranger's reply points at the plain text post; it must show before no-reply mode is
        // on and vanish after.
        post(stranger, "a stranger replies") { inReplyTo = text.id; conversationId = text.id }

        val main = home()
        val root = { main.findViewById<View>(ViewIdResources.container)!! }
        assertTrue(content(postRow(root, "two photos")).single() is PostImageGridView)
        // A video row is only checked for non-empty content, not for a particular view class.
        assertTrue(content(postRow(root, "a clip")).isNotEmpty())
        assertTrue(content(postRow(root, "which one?")).single() is SurveyView)
        assertTrue(content(postRow(root, "look at this")).single() is PostItemRepostView)
        assertTrue(content(postRow(root, "join us")).single() is PostShareGroupView)
        postRow(root, "a stranger replies")

        // The no-reply mode leaves replies out of the same-level timeline.
        tapMenuItem(main, R.string.common_no_reply_mode)
        val modes = ShadowDialog.getLatestDialog() as AlertDialog
        // Picks the entry at index 1 of the mode list and confirms it; the preference is then read
        // back from AppPreferences.
        modes.listView.performItemClick(null, 1, 1)
        modes.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(get<AppPreferences>().noReplyTimelineSettingEnabled)
        // Once the reply is gone, the friend's own post must still be shown.
        awaitUntil { shownTexts(root()).none { "stranger" in it } }
        postRow(root, "plain words")

        // Following: the followed friend's posts; all: a placeholder for a user who is not VIP.
        val pager = views(root()).filterIsInstance<ViewPager>().first()
        pager.setCurrentItem(0, false)
        postRow(root, "plain words")
        pager.setCurrentItem(2, false)
        awaitUntil { views(root()).any { it.isShown && (it as? TextView)?.text == main.getString(R.string.vip_become_vip) } }
    }
}
