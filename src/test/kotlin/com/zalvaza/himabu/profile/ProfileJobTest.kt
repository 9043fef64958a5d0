/*
 * Opens ProfileActivity for other stub-server accounts and checks what the profile shows and does.
 * shows counts a text only when scrolling it into sight leaves it fully visible. tapTab switches
 * tabs by their label, and followButton reaches the follow control through its text view. The
 * tests cover a VIP friend's posts, groups and following list, the visit footprint and screenshot
 * notice; following a private user and going past a daily quota; and blocking from the profile's
 * menu and being refused a blocker's profile. Server fields are read and changed under its lock,
 * and the changed quota is restored in finally.
 */
package com.zalvaza.himabu.profile

import android.content.DialogInterface
import android.graphics.Rect
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.profile.activity.ProfileActivity
import com.zalvaza.himabu.vip.VipActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** C1 view a profile, C3 follow and its quota, C5 block from the profile, through ProfileActivity against the stub server. */
class ProfileJobTest : AppTest() {

    /**
     * Builds and sets up the activity for userId, and idles once before returning it.
     */
    private fun openProfile(userId: Long): ProfileActivity =
        Robolectric.buildActivity(ProfileActivity::class.java, ProfileActivity.createIntent(RuntimeEnvironment.getApplication(), userId))
            .setup().get().also { idle() }

    /** [text] shown in full, scrolled into sight as a finger would. */
    private fun ProfileActivity.shows(text: String) = shownTexts(window.decorView, text).any {
        // requestRectangleOnScreen scrolls the view's full bounds into sight. getGlobalVisibleRect
        // must then report a visible rectangle as tall as the view, so a text cut off at an edge
        // does not count.
        it.requestRectangleOnScreen(Rect(0, 0, it.width, it.height), true)
        Rect().let { r -> it.getGlobalVisibleRect(r) && r.height() == it.height }
    }

    /**
     * A tab is matched by text that starts with its label followed by a newline, which tells it
     * apart from other views with the same words.
     */
    private fun ProfileActivity.tapTab(tab: Int) =
        tap(shownTexts(window.decorView, getString(tab)).first { it.text.startsWith(getString(tab) + "\n") })

    /** The follow button of the profile's header (FollowButton's frame around its text). */
    private fun ProfileActivity.followButton() = findViewById<View>(ViewIdResources.textText).parent as View

    /**
     * Null when the latest dialog is not an AlertDialog, so the waits below can test it without a
     * cast failure.
     */
    private val latestAlert get() = ShadowDialog.getLatestDialog() as? AlertDialog

    @Test
    fun aProfileShowsTheViewedUsersTabsAndTellsItsOwnerOfVisitsAndScreenshots() {
        val (me, token) = server.createAccount("Mali", "device-profile")
        val (friend, _) = server.createAccount("Niran", "device-profile-friend")
        val (theirFollowing, _) = server.createAccount("Pim", "device-profile-2")
        val (myFollowing, _) = server.createAccount("Rung", "device-profile-3")
        synchronized(server) {
            friend.prefecture = "Chiang Mai"
            // The friend is VIP until 3600 past server.now().
            friend.vipUntil = server.now() + 3600
        }
        server.createPost(friend.id, "Niran's morning post")
        server.createGroup(friend.id, "Niran's book club")
        server.follow(friend.id, theirFollowing.id)
        server.follow(me.id, myFollowing.id)
        get<AccountManager>().login(me.id, token)

        val profile = openProfile(friend.id)
        awaitUntil { profile.shows("Niran's morning post") }
        // The viewer is not VIP, so the VIP friend's prefecture stays hidden.
        assertFalse("a viewer who is not VIP sees no prefecture", profile.shows("Chiang Mai"))
        profile.tapTab(R.string.main_tab_group)
        awaitUntil { profile.shows("Niran's book club") }
        profile.tapTab(R.string.common_following_list)
        awaitUntil { profile.shows("Pim") }
        assertFalse(profile.shows("Rung"))

        // onScreenshotTaken is called with a path; it must record a profile_screenshot activity
        // for the friend, with me as actor.
        profile.onScreenshotTaken("/screenshot.png")
        awaitUntil { synchronized(server) { server.content.activities.any { it.userId == friend.id && it.type == "profile_screenshot" && it.actorId == me.id } } }
        // Opening the profile left a footprint with the friend as owner and me as visitor.
        assertTrue(synchronized(server) { server.social.footprints.any { it.ownerId == friend.id && it.visitorId == me.id } })
    }

    @Test
    fun followingPastTheQuotaSuggestsVipAndAPrivateUserGetsARequest() {
        val (me, token) = server.createAccount("Kanya", "device-follow")
        val (open, _) = server.createAccount("Open", "device-follow-1")
        val (closed, _) = server.createAccount("Closed", "device-follow-2")
        synchronized(server) { closed.isPrivate = true }
        get<AccountManager>().login(me.id, token)

        val privateProfile = openProfile(closed.id)
        awaitUntil { privateProfile.shows("Closed") }
        tap(privateProfile.followButton())
        // For a private user, the follow tap files a follow request rather than a following.
        awaitUntil { synchronized(server) { me.id in closed.followRequests } }

        // With a quota of 1 per day, the next follow is expected to be refused; finally puts it
        // back to 100 for later tests.
        server.social.followQuotaPerDay = 1
        try {
            val profile = openProfile(open.id)
            awaitUntil { profile.shows("Open") }
            tap(profile.followButton())
            awaitUntil { latestAlert?.isShowing == true }
            val alert = latestAlert!!
            assertEquals(profile.getString(R.string.error_follow_quota_exceeded_message_vip_suggest),
                alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
            // The refused follow did not reach the server's followings.
            assertFalse(synchronized(server) { open.id in me.followings })
            // The dialog's positive button leads to VipActivity.
            click(alert.getButton(DialogInterface.BUTTON_POSITIVE))
            opened(VipActivity::class.java)
        } finally {
            server.social.followQuotaPerDay = 100
        }
    }

    @Test
    fun blockingFromTheProfileMenuBlocksOnTheServerAndABlockingUsersProfileIsRefused() {
        val (me, token) = server.createAccount("Chai", "device-block")
        val (other, _) = server.createAccount("Dara", "device-block-1")
        val (blocker, _) = server.createAccount("Ekk", "device-block-2")
        synchronized(server) { blocker.blocks += me.id }
        get<AccountManager>().login(me.id, token)

        val profile = openProfile(other.id)
        awaitUntil { profile.shows("Dara") }
        fun askToBlock() {
            // The "…" text opens the profile's bottom sheet menu.
            tap(shownTexts(profile.window.decorView, "…").first())
            // The menu is taken as the last fragment whose class is named BottomSheetMenuDialog.
            val menu = profile.supportFragmentManager.fragments.last { it.javaClass.simpleName == "BottomSheetMenuDialog" }
            awaitUntil { shownTexts(menu.requireView(), profile.getString(R.string.profile_menu_block)).isNotEmpty() }
            click(shownTexts(menu.requireView(), profile.getString(R.string.profile_menu_block)).first())
            awaitUntil { latestAlert?.isShowing == true }
        }
        // No blocks nobody and leaves the profile open
        askToBlock()
        // After No, nothing is expected to change, so the test idles 1200 ms before checking that
        // no block was made and the profile is still open.
        click(latestAlert!!.getButton(DialogInterface.BUTTON_NEGATIVE))
        idleFor(1200)
        assertTrue(!profile.isFinishing && synchronized(server) { other.id !in me.blocks })
        askToBlock()
        click(latestAlert!!.getButton(DialogInterface.BUTTON_POSITIVE))
        // Yes must both block on the server and finish the profile.
        awaitUntil { synchronized(server) { other.id in me.blocks } && profile.isFinishing }

        // The blocker has blocked me, so opening their profile must show the error_user_blocked
        // alert.
        val refused = openProfile(blocker.id)
        awaitUntil { latestAlert?.isShowing == true && latestAlert !== null }
        assertEquals(refused.getString(R.string.error_user_blocked),
            latestAlert!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
