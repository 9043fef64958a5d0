/*
 * Tests joining groups. From the group tab, a private group's dialog sends a join request and then
 * cancels it. An open group is joined from its page and left from its info screen. Joins that
 * break a group's gender limit are refused, and a group limited to verified ages sends the user to
 * the ID check. The test waits on the stub groups' member and pending id sets, because each tap
 * only starts a request.
 */
package com.zalvaza.himabu.group

import android.view.View
import android.widget.TextView
import com.bralevio.himabuThai.R
import com.google.android.material.tabs.TabLayout
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.group.activity.GroupInfoActivity
import com.zalvaza.himabu.idcardcheck.IdCardCheckGuideActivity
import com.zalvaza.himabu.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** H5 join a group, request to join a private one and cancel the request, leave; the limits a join must meet. */
class GroupJoinJobTest : GroupJobTest() {

    @Test
    fun requestAndCancelFromTheListThenJoinAndLeaveAGroup() {
        val owner = user("Owner")
        val open = group(owner, "Open chess")
        val closed = group(owner, "Hidden garden") { isPrivate = true }
        val main = signIn("Ploy")

        // Picks the bottom tab at the GROUP ordinal, as the browse tests do.
        tap(views(main.window.decorView).filterIsInstance<TabLayout>().last().getTabAt(MainActivity.Tab.GROUP.ordinal)!!.view)
        tapText(main.findViewById<View>(ViewIdResources.container), "Hidden garden")
        // Tapping the private group shows a dialog; its first action button sends the request and
        // is expected to turn into the cancel button.
        val send = ShadowDialog.getLatestDialog().findViewById<TextView>(ViewIdResources.buttonAction1)
        click(send)
        // On timeout, the error is rethrown with the dialogs, pending ids, button text and
        // activity types, to show where it stopped.
        try { awaitUntil { me.id in closed.pendingIds && send.text == main.getString(R.string.group_join_request_cancel) } } catch (e: IllegalStateException) {
            throw AssertionError("${ShadowDialog.getLatestDialog()} ${ShadowDialog.getShownDialogs()} ${closed.pendingIds} ${me.id} '${send.text}' ${server.content.activities.map { it.type }}")
        }
        // One group_request activity must exist for this group, addressed to the owner alone.
        assertEquals(listOf(owner.id), server.content.activities.filter { it.type == "group_request" && it.groupId == closed.id }.map { it.userId })
        // The same button, now labelled cancel, withdraws the request.
        click(send)
        awaitUntil { me.id !in closed.pendingIds }
        assertFalse(me.id in closed.memberIds)

        val page = openGroup(open)
        tap(page.findViewById(R.id.buttonJoin))
        awaitUntil { me.id in open.memberIds && !page.findViewById<View>(R.id.layoutButtonJoin).isShown }
        groupMenu(page, R.string.group_menu_info)
        val info = opened(GroupInfoActivity::class.java).get()
        tapText(info.window.decorView, info.getString(R.string.group_info_leave))
        // The first confirm answers the leave question; the second answers the dialog shown once
        // the leave has reached the server.
        confirm()
        awaitUntil { me.id !in open.memberIds }
        confirm()
        assertTrue(info.isFinishing)
    }

    @Test
    fun aJoinOutsideTheGroupsLimitsIsRefusedAndAnAgeVerifiedGroupSendsToTheIdCheck() {
        val owner = user("Owner")
        val girls = group(owner, "Girls only") { gender = 1 }
        val adults = group(owner, "Adults only") { onlyVerifiedAge = true }
        // Ploy's gender of 0 does not meet the group's gender of 1, so the join must end in a
        // dialog without membership.
        signIn("Ploy") { gender = 0 }

        val girlsPage = openGroup(girls)
        tap(girlsPage.findViewById(R.id.buttonJoin))
        awaitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertFalse(me.id in girls.memberIds)

        val adultsPage = openGroup(adults)
        tap(adultsPage.findViewById(R.id.buttonJoin))
        val title = adultsPage.getString(R.string.group_join_must_verify_age_error_title)
        // The dialog must hold the age-verification title; confirming it must start the ID check
        // guide.
        awaitUntil { ShadowDialog.getLatestDialog()?.let { it.isShowing && views(it.window!!.decorView).any { v -> (v as? TextView)?.text == title } } == true }
        confirm()
        awaitStarted(IdCardCheckGuideActivity::class.java)
        assertFalse(me.id in adults.memberIds)
    }
}
