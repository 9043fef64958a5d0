/*
 * Drives the group screens through three ownership changes against the stub server: handing a
 * group to a member, deleting a group, and taking over a group whose owner has been inactive too
 * long. Each change is made by tapping through the UI. The test then waits on the server's own
 * record (ownerId, or the groups list) rather than on the screen, so each check is against what
 * the server stored.
 */
package com.zalvaza.himabu.group

import android.view.View
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.group.activity.GroupInfoActivity
import com.zalvaza.himabu.group.activity.GroupTransferOwnerActivity
import org.junit.Assert.assertFalse
import org.junit.Test
import stubserver.GROUP_SEIZABLE_AFTER_SECONDS

/** H8 ownership: transfer to a member (signed), delete (the owner leaving), take over from an owner gone inactive. */
class GroupOwnershipJobTest : GroupJobTest() {

    /**
     * Opens the group's page, then its info entry from the group menu, and returns the info screen
     * that entry started.
     */
    private fun openInfo(group: stubserver.StubGroup): GroupInfoActivity {
        groupMenu(openGroup(group), R.string.group_menu_info)
        return opened(GroupInfoActivity::class.java).get()
    }

    @Test
    fun theOwnerTransfersOrDeletesAndAMemberTakesOverFromAnInactiveOwner() {
        signIn("Ploy")
        val heir = user("Heir")
        // The heir must already be a member, since the transfer screen lists members to pick from.
        val club = group(me, "Chess club") { memberIds += heir.id }
        val info = openInfo(club)
        tapText(info.window.decorView, info.getString(R.string.group_info_transfer_owner))
        val transfer = opened(GroupTransferOwnerActivity::class.java).get()
        tapText(transfer.window.decorView, "Heir")
        tapMenuItem(transfer, R.string.common_done)
        confirm()
        // The transfer lands on the server asynchronously, so ownerId is polled until it names the
        // heir.
        awaitUntil { club.ownerId == heir.id }
        confirm()
        // After handing the group on, the page of that group must not offer a takeover to me.
        assertFalse(openGroup(club).findViewById<View>(R.id.buttonGroupTakeover).isShown)

        val old = group(me, "Old club")
        val oldInfo = openInfo(old)
        tapText(oldInfo.window.decorView, oldInfo.getString(R.string.group_info_delete))
        confirm()
        awaitUntil { old !in server.content.groups }

        // The owner's last login is set 60 seconds past the GROUP_SEIZABLE_AFTER_SECONDS limit;
        // with now = N it is N minus the limit minus 60, so the owner counts as inactive with a
        // margin.
        val away = user("Away").apply { lastLoggedinAt = server.now() - GROUP_SEIZABLE_AFTER_SECONDS - 60 }
        val orphan = group(away, "Orphan club") { memberIds += me.id }
        val page = openGroup(orphan)
        // The takeover button only shows once the page has loaded the group, so it is awaited
        // rather than checked at once.
        awaitUntil { page.findViewById<View>(R.id.buttonGroupTakeover).isShown }
        tap(page.findViewById(R.id.buttonGroupTakeover))
        confirm()
        awaitUntil { orphan.ownerId == me.id }
        confirm()
        awaitUntil { !page.findViewById<View>(R.id.buttonGroupTakeover).isShown }
        // The settings entry is opened on the same page after ownership has moved to me.
        groupMenu(page, R.string.group_menu_setting)
    }
}
