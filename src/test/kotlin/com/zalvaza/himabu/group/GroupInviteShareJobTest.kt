/*
 * Checks that a member can invite a followed user to a group and share the group to the timeline.
 * The invite is sent through the toolbar item whose title carries the number of users selected.
 * The test then waits for a group_invite activity for that user on the stub server. Sharing must
 * start the post composer with the group passed as JSON.
 */
package com.zalvaza.himabu.group

import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.group.activity.GroupInviteActivity
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.post.create.CreatePostActivity
import com.zalvaza.himabu.util.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test

/** H6 invite the users one follows to a group; share the group to the timeline (the QR/SNS share is JP only). */
class GroupInviteShareJobTest : GroupJobTest() {

    @Test
    fun membersInviteFollowedUsersAndShareTheGroupToTheTimeline() {
        val friend = user("Friend")
        signIn("Ploy")
        server.follow(me.id, friend.id)
        val club = group(me, "Chess club")
        val page = openGroup(club)

        groupMenu(page, R.string.group_menu_invite)
        val invite = opened(GroupInviteActivity::class.java).get()
        tapText(invite.window.decorView, "Friend")
        val menu = views(invite.window.decorView).filterIsInstance<Toolbar>().first().menu as MenuBuilder
        // After one user is picked, the title is common_invite plus "(1)"; single() fails if no
        // item or more than one item matches.
        menu.performItemAction((0 until menu.size()).map { menu.getItem(it) }.single { it.title == invite.getString(R.string.common_invite) + "(1)" }, 0)
        awaitUntil { server.content.activities.any { it.type == "group_invite" && it.userId == friend.id && it.groupId == club.id } }
        confirm()

        groupMenu(page, R.string.group_menu_share_timeline)
        val composer = awaitStarted(CreatePostActivity::class.java)
        // The "group" extra is parsed back into a Group, and its id must be the club's.
        assertEquals(club.id, JsonParser.fromJson(composer.getStringExtra("group"), Group::class.java).id)
    }
}
