/*
 * Drives the post menu through the UI and checks each action on the stub server. On the home
 * timeline, the user's own post is pinned, copied to the clipboard and deleted. On a group screen,
 * the group's owner bans one author, makes another a moderator and pins a post. Each step opens a
 * row's menu through its imageOther view, picks an action by its string resource, and then checks
 * server fields such as pinnedByUser, bannedIds, moderatorIds or pinnedByGroup.
 */
package com.zalvaza.himabu.post

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.group.activity.GroupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** E8: the post menu of one's own post (pin, copy, delete) and, in a group, its owner's (ban the author, add a moderator, pin). */
class PostMenuJobTest : PostJobTest() {

    @Test
    fun theMenuOfAnOwnPostPinsCopiesAndDeletesIt() {
        val me = logIn("Oat")
        val mine = post(me, "my pinned words")
        post(me, "words to drop")
        val main = home()
        // root is a lambda, so each call looks up the container again rather than holding one view
        // across list rebinds.
        val root = { main.findViewById<View>(ViewIdResources.container)!! }

        tapLater(postRow(root, "my pinned words").findViewById(ViewIdResources.imageOther))
        pickMenuAction(main, R.string.post_menu_pin)
        // pinnedByUser maps the user's id to the id of the post they pinned, so this checks that
        // the pin landed on mine.
        awaitServer { server.postState.pinnedByUser[me.id] == mine.id }

        tapLater(postRow(root, "my pinned words").findViewById(ViewIdResources.imageOther))
        pickMenuAction(main, R.string.post_menu_copy)
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copy action puts the post's text in the first item of the primary clip.
        assertEquals("my pinned words", clipboard.primaryClip!!.getItemAt(0).text.toString())

        tapLater(postRow(root, "words to drop").findViewById(ViewIdResources.imageOther))
        pickMenuAction(main, R.string.post_menu_remove)
        awaitServer { serverPosts().none { it.text == "words to drop" } }
        // Deletion is checked on both sides: the server no longer has the post, and no shown text
        // contains it.
        awaitUntil { shownTexts(root()).none { "words to drop" in it } }
    }

    @Test
    fun aGroupOwnerBansAnAuthorMakesAnotherAModeratorAndPinsAPost() {
        val me = logIn("Pond")
        val member = account("Ruj")
        val other = account("Tam")
        // The owner creates the group, and both accounts join it as members, under the server's
        // lock like the other server changes here.
        val group = synchronized(server) { server.createGroup(me.id, "Book club").also { it.memberIds += listOf(member.id, other.id) } }
        post(member, "spam spam") { groupId = group.id }
        post(other, "chapter two was great") { groupId = group.id }
        val screen = Robolectric.buildActivity(GroupActivity::class.java,
            GroupActivity.createIntent(RuntimeEnvironment.getApplication(), group.id)).setup().get()
        val root = { screen.window.decorView }

        tapLater(postRow(root, "spam spam").findViewById(ViewIdResources.imageOther))
        pickMenuAction(screen, R.string.group_action_ban)
        // Banning asks for confirmation in an AlertDialog, which must be showing before its
        // positive button is pressed.
        awaitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A ban takes the author out of memberIds and puts them into bannedIds.
        awaitServer { member.id !in group.memberIds && member.id in group.bannedIds }

        tapLater(postRow(root, "chapter two").findViewById(ViewIdResources.imageOther))
        pickMenuAction(screen, R.string.group_action_add_moderator)
        awaitServer { other.id in group.moderatorIds }

        tapLater(postRow(root, "chapter two").findViewById(ViewIdResources.imageOther))
        pickMenuAction(screen, R.string.post_menu_pin)
        awaitServer { server.postState.pinnedByGroup[group.id] != null }
        // The group's pinned post must be the one written by other, which is the "chapter two" row
        // that was tapped.
        assertTrue(serverPosts().any { it.id == server.postState.pinnedByGroup[group.id] && it.userId == other.id })
    }
}
