/*
 * Walks the follow and block lists reached from Settings, Account and User management, acting
 * through the list rows and checking the server's user records. Each test builds its users and
 * relations on the server, logs in with AccountManager, opens the screens from home with
 * tapSettingRow and picks them up with opened(). Every read or write of the server's user fields
 * in these tests is wrapped in synchronized(server), so it holds the server's lock.
 */
package com.zalvaza.himabu.follow

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.block.BlockingActivity
import com.zalvaza.himabu.follow.activity.FollowActivity
import com.zalvaza.himabu.follow.activity.FollowRequestActivity
import com.zalvaza.himabu.setting.activity.UserManageSettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.shadows.ShadowDialog

/** C4 follower/following lists and follow requests, C5 the block list, from Settings -> Account -> User management. */
class FollowListsJobTest : AppTest() {

    private fun openUserManagement(): UserManageSettingActivity {
        tapSettingRow(openAccountSettingsFromHome(), R.string.setting_title_user_management)
        return opened(UserManageSettingActivity::class.java).get()
    }

    /** The list row showing [name] (item_user_action), once loaded. */
    private fun Activity.row(name: String): View {
        // Waits until the name is shown, then climbs up from its TextView until a parent holds an
        // imageAccept view, and takes that parent as the row. A text with no such parent throws
        // once the climb passes the top of the view tree.
        awaitUntil { shownTexts(window.decorView, name).isNotEmpty() }
        var row: View = shownTexts(window.decorView, name).first()
        while (row.findViewById<View>(ViewIdResources.imageAccept) == null) row = row.parent as View
        return row
    }

    @Test
    fun requestsAreAcceptedOrDeclinedAndTheListsShowTheirUsers() {
        val (me, token) = server.createAccount("Lamai", "device-lists")
        val (follower, _) = server.createAccount("Follower Ann", "device-lists-1")
        val (asker, _) = server.createAccount("Asker Bee", "device-lists-2")
        val (declined, _) = server.createAccount("Declined Cee", "device-lists-3")
        val (followed, _) = server.createAccount("Followed Dee", "device-lists-4")
        server.follow(follower.id, me.id)
        server.follow(me.id, followed.id)
        // The account turns private before the next two follows, so those two become requests,
        // while the earlier follow in each direction stays direct.
        synchronized(server) { me.isPrivate = true }
        server.follow(asker.id, me.id)
        server.follow(declined.id, me.id)
        get<AccountManager>().login(me.id, token)
        val manage = openUserManagement()

        tapSettingRow(manage, R.string.follow_request_list)
        val requests = opened(FollowRequestActivity::class.java).get()
        tap(requests.row("Asker Bee").findViewById(ViewIdResources.imageAccept))
        tap(requests.row("Declined Cee").findViewById(ViewIdResources.imageReject))
        // The requests are settled once the user's request list is empty; only the accepted asker
        // ends up following the user.
        awaitUntil { synchronized(server) { me.followRequests.isEmpty() } }
        assertTrue(synchronized(server) { me.id in asker.followings })
        assertFalse(synchronized(server) { me.id in declined.followings })

        tapSettingRow(manage, R.string.common_following_list)
        val followings = opened(FollowActivity::class.java).get()
        // C3: cancelling the unfollow confirmation keeps the follow
        val followButton = { followings.row("Followed Dee").findViewById<View>(ViewIdResources.actionButton) }
        // Tapping the button of a followed row asks to confirm the unfollow, and the negative
        // button cancels it.
        tap(followButton())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleFor(500)
        // After the cancel, the button still shows the followed label and the following list does
        // not show the follower.
        assertEquals(followings.getString(R.string.follow_added), followButton().findViewById<TextView>(ViewIdResources.textText).text)
        assertTrue(shownTexts(followings.window.decorView, "Follower Ann").isEmpty())
        idleFor(1100)
        tapSettingRow(manage, R.string.common_follower_list)
        val followers = opened(FollowActivity::class.java).get()
        // row waits until each name is shown, so both the accepted asker and the earlier follower
        // must appear in the follower list.
        followers.row("Asker Bee")
        followers.row("Follower Ann")
    }

    @Test
    fun theBlockListUnblocks() {
        val (me, token) = server.createAccount("Oranee", "device-blocklist")
        val (blocked, _) = server.createAccount("Blocked Fah", "device-blocklist-1")
        // The block is set on the server before login, so the list loads with it.
        synchronized(server) { me.blocks += blocked.id }
        get<AccountManager>().login(me.id, token)

        tapSettingRow(openUserManagement(), R.string.blocking_users)
        val blocking = opened(BlockingActivity::class.java).get()
        tap(blocking.row("Blocked Fah").findViewById(ViewIdResources.actionButton))
        // Unblocking empties the user's blocks on the server and then removes the row from the
        // screen.
        awaitUntil { synchronized(server) { me.blocks.isEmpty() } }
        awaitUntil { shownTexts(blocking.window.decorView, "Blocked Fah").isEmpty() }
    }
}
