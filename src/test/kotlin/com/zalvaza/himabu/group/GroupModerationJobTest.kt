/*
 * Tests moderation from the owner's side and from a moderator's side. 22 join requests are listed
 * across pages, then accepted, declined and banned. Members are promoted, demoted, banned and
 * unbanned. A moderator's long-press menu offers a ban only on plain members. assertPagesTo
 * scrolls a list to its end so more pages load and checks the exact row total. longPress opens a
 * row's action sheet, and sheetRows reads the texts of the sheet that is showing. Each action is
 * checked against the stub group's id sets.
 */
package com.zalvaza.himabu.group

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog
import com.zalvaza.himabu.group.activity.GroupInfoActivity
import com.zalvaza.himabu.group.activity.GroupMemberActivity
import com.zalvaza.himabu.group.bannedmember.GroupBannedMembersActivity
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * H7 moderate a group: accept, decline and ban join requests; add and remove moderators, ban and unban members;
 * the request and member search lists page on from the last user of a page.
 */
class GroupModerationJobTest : GroupJobTest() {

    /** Scrolls [activity]'s list to its end until it holds [count] rows (headers included), then checks no more come. */
    private fun assertPagesTo(activity: android.app.Activity, count: Int) {
        // A lookup, so the list is found again on each use.
        val list = { views(activity.window.decorView).filterIsInstance<RecyclerView>().first() }
        // Three scrolls to the last row, 200 ms apart, give the list a chance to load the pages
        // beyond the first.
        repeat(3) {
            list().scrollToPosition(list().adapter!!.itemCount - 1)
            idleFor(200)
        }
        // Waits for at least count rows, waits 300 ms more, then requires exactly count, so extra
        // or repeated rows fail.
        awaitUntil { list().adapter!!.itemCount >= count }
        idleFor(300)
        assertEquals(count, list().adapter!!.itemCount)
        // Scrolls back to the top so the first rows are on screen for the taps that follow.
        list().scrollToPosition(0)
        idleFor(200)
    }

    private fun longPress(activity: android.app.Activity, nickname: String) {
        // The long-press goes to the row's content view rather than the row itself.
        rowOf(activity.window.decorView, nickname).findViewById<View>(ViewIdResources.viewContent).performLongClick()
        idle()
    }

    @Test
    fun joinRequestsAreAcceptedDeclinedAndBannedAndPageOn() {
        signIn("Ploy")
        val club = group(me, "Quiet room") { isPrivate = true }
        // The 22 requesters are put straight into pendingIds, in order 1 to 22.
        val requesters = (1..22).map { user("Requester $it").also { u -> club.pendingIds += u.id } }
        val page = openGroup(club)
        groupMenu(page, R.string.group_menu_request)
        val requests = opened(GroupMemberActivity::class.java).get()
        assertPagesTo(requests, 22)

        click(rowOf(requests.window.decorView, "Requester 1").findViewById(ViewIdResources.imageAccept))
        click(rowOf(requests.window.decorView, "Requester 2").findViewById(ViewIdResources.imageReject))
        // Accepting must add Requester 1 to the members; declining must drop Requester 2 from the
        // pending ids.
        awaitUntil { requesters[0].id in club.memberIds && requesters[1].id !in club.pendingIds }
        // After the decline, the action button on Requester 2's row is clicked, and the test
        // expects a ban.
        click(rowOf(requests.window.decorView, "Requester 2").findViewById(ViewIdResources.actionButton))
        awaitUntil { requesters[1].id in club.bannedIds }
        // Exactly Requesters 3 to 22 must still be pending, in their original order.
        assertEquals(requesters.drop(2).map { it.id }, club.pendingIds.toList())
    }

    @Test
    fun theOwnerPromotesDemotesBansAndUnbansMembers() {
        signIn("Ploy")
        val club = group(me, "Busy club")
        val members = (1..3).map { user("Member $it").also { u -> club.memberIds += u.id } }
        val page = openGroup(club)
        groupMenu(page, R.string.group_menu_members)
        val list = opened(GroupMemberActivity::class.java).get()

        longPress(list, "Member 1")
        pickAction(list, R.string.group_action_add_moderator)
        awaitUntil { members[0].id in club.moderatorIds }
        // 600 ms lets the sheet close before the next long-press.
        idleFor(600)
        longPress(list, "Member 1")
        pickAction(list, R.string.group_action_remove_moderator)
        awaitUntil { members[0].id !in club.moderatorIds }
        idleFor(600)
        longPress(list, "Member 2")
        pickAction(list, R.string.group_action_ban)
        // The ban must be confirmed in a dialog.
        confirm()
        // A ban must also remove the member from the members.
        awaitUntil { members[1].id in club.bannedIds && members[1].id !in club.memberIds }

        groupMenu(page, R.string.group_menu_info)
        val info = opened(GroupInfoActivity::class.java).get()
        tapText(info.window.decorView, info.getString(R.string.group_banned_member))
        val banned = opened(GroupBannedMembersActivity::class.java).get()
        // The unban starts from the banned members screen and is then confirmed.
        click(rowOf(banned.window.decorView, "Member 2").findViewById(ViewIdResources.actionButton))
        confirm()
        awaitUntil { club.bannedIds.isEmpty() }
    }

    /** The rows of the bottom sheet menu [activity] shows, none when it shows none. */
    private fun sheetRows(activity: androidx.fragment.app.FragmentActivity): List<String> {
        idleFor(600)
        // Sheets may be shown from a child fragment manager, so those fragments are searched too.
        val fragments = activity.supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }
        // Takes the last sheet whose dialog is showing and returns its shown texts.
        return fragments.filterIsInstance<BottomSheetMenuDialog>().lastOrNull { it.dialog?.isShowing == true }
            ?.let { sheet -> shownTexts(sheet.dialog!!.window!!.decorView) } ?: emptyList()
    }

    @Test
    fun aModeratorMayBanPlainMembersOnly() {
        val owner = user("Boss")
        signIn("Ploy")
        val peer = user("Peer")
        val plain = user("Plain")
        // Boss owns the group, and both me and Peer are moderators.
        val club = group(owner, "Team room") { memberIds += listOf(me.id, peer.id, plain.id); moderatorIds += listOf(me.id, peer.id) }
        groupMenu(openGroup(club), R.string.group_menu_members)
        val list = opened(GroupMemberActivity::class.java).get()

        longPress(list, "Peer")
        // Long-pressing a fellow moderator must show no sheet rows at all.
        assertEquals(emptyList<String>(), sheetRows(list))
        longPress(list, "Plain")
        // A plain member's sheet must hold exactly one row, the ban.
        assertEquals(listOf(list.getString(R.string.group_action_ban)), sheetRows(list))
        pickAction(list, R.string.group_action_ban)
        confirm()
        awaitUntil { plain.id in club.bannedIds }
    }
}
