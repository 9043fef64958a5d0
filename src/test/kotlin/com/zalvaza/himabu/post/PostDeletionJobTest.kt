/*
 * Deletes the signed-in user's posts from the data deletion settings: first two posts picked in a
 * list, then all of them. Rows are selected by walking from their text up to the list item and
 * tapping its clickable view. The toolbar's delete item shows the selection count and sends the
 * deletion. The test polls the server for what remains, including another account's post, which
 * must survive.
 */
package com.zalvaza.himabu.post

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.post.deletion.PostDeletionActivity
import com.zalvaza.himabu.setting.activity.DataDeletionSettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** E10: my posts deleted from the data deletion settings, the selected ones and then all. */
class PostDeletionJobTest : PostJobTest() {

    @Test
    fun selectedPostsAndThenAllPostsAreDeleted() {
        val me = logIn("Golf")
        // Three of my posts, so deleting two leaves exactly one to check.
        listOf("old rant", "older rant", "keep for now").forEach { post(me, it) }
        val friendPost = post(account("Mint"), "not mine")

        tapSettingRow(openAccountSettingsFromHome(), R.string.setting_title_data_deletion)
        val deletion = opened(DataDeletionSettingActivity::class.java).get()
        tapSettingRow(deletion, R.string.data_deletion_delete_posts)
        val screen = opened(PostDeletionActivity::class.java).get()
        listOf("old rant", "older rant").forEach { text ->
            var row: TextView? = null
            // Waits until the list binds a row with this text, then keeps its TextView.
            awaitUntil { row = views(screen.window.decorView).filterIsInstance<TextView>().firstOrNull { it.id == R.id.textView && it.text == text }; row != null }
            var item: android.view.View = row!!
            // Climbs from the text to the direct child of the RecyclerView, the item view that
            // holds the selection target.
            while (item.parent !is androidx.recyclerview.widget.RecyclerView) item = item.parent as android.view.View
            tapLater(item.findViewById(R.id.clickableView))
        }
        val menu = views(screen.window.decorView).filterIsInstance<Toolbar>().first().menu as MenuBuilder
        // The delete item's title carries the number selected, here two.
        assertEquals("${screen.getString(R.string.common_delete)}(2)", menu.getItem(0).title)
        menu.performItemAction(menu.getItem(0), 0)
        awaitServer { serverPosts().filter { it.userId == me.id }.map { it.text } == listOf("keep for now") }
        // The app tells that they are deleted; the next dialog is the one asked for below.
        awaitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }

        // Deleting all asks for confirmation; the positive button sends it.
        tapSettingRow(deletion, R.string.data_deletion_delete_all_posts)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitServer { serverPosts().none { it.userId == me.id } }
        // Only the signed-in user's posts go; another account's post stays.
        assertTrue(serverPosts().any { it.id == friendPost.id })
    }
}
