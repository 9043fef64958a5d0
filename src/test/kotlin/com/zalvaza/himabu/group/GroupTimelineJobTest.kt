/*
 * Checks that opening a group from the home screen's group tab shows its timeline and clears the
 * server's unread count for me. It also checks that the page's floating button starts the composer
 * bound to that group.
 */
package com.zalvaza.himabu.group

import android.view.View
import com.bralevio.himabuThai.R
import com.google.android.material.tabs.TabLayout
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.group.activity.GroupActivity
import com.zalvaza.himabu.main.MainActivity
import com.zalvaza.himabu.post.create.CreatePostActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import stubserver.groupUnreadCount

/** H4 open a group from the group tab, read its timeline (its posts marked read) and open the composer that posts to it. */
class GroupTimelineJobTest : GroupJobTest() {

    @Test
    fun groupRowOpensItsTimelineWhichIsMarkedReadAndItsPostButtonComposesForTheGroup() {
        val owner = user("Owner")
        val club = group(owner, "Opening club")
        val main = signIn("Ploy")
        // me only exists after signIn, so membership is added afterwards; the two posts below then
        // give an unread count of 2.
        club.memberIds += me.id
        (1..2).forEach { server.createPost(owner.id, "Opening $it").groupId = club.id }
        assertEquals(2, server.groupUnreadCount(club, me))

        // The last TabLayout in the window is taken as the home tab bar, and the GROUP tab is
        // picked by its enum position.
        tap(views(main.window.decorView).filterIsInstance<TabLayout>().last().getTabAt(MainActivity.Tab.GROUP.ordinal)!!.view)
        tapText(main.findViewById<View>(ViewIdResources.container), "Opening club")
        val page = opened(GroupActivity::class.java).get()
        awaitText({ page.window.decorView }, "Opening 2")
        // The count reaches 0 only after the page has reported its posts as read, so it is
        // awaited.
        awaitUntil { server.groupUnreadCount(club, me) == 0 }

        tap(page.findViewById(R.id.fab))
        val composer = awaitStarted(CreatePostActivity::class.java)
        // With a default of 0, a missing extra fails the comparison unless the club's id were 0.
        assertEquals(club.id, composer.getLongExtra("group_id", 0))
    }
}
