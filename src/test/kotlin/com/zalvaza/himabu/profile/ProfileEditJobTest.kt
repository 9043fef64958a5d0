/*
 * Edits the logged-in user's profile through the settings path and checks the result on the stub
 * server. openEditor reaches the editor from home, removeImage picks the second entry of an
 * image's photo menu, and the save menu item sends the changes. One test removes both images and
 * renames the user, expecting the account to end with the new nickname and no icon or cover. The
 * other loads the ban words first and expects a nickname containing a banned user word to leave
 * the server nickname unchanged.
 */
package com.zalvaza.himabu.profile

import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.interactor.BanWordsRepository
import com.zalvaza.himabu.profile.activity.ProfileDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.shadows.ShadowDialog

/** C2: the edit screen (Settings -> Account -> Profile edit) removes the avatar and cover and saves the nickname; banned user words are refused. */
class ProfileEditJobTest : AppTest() {

    private fun openEditor(): ProfileDetailActivity {
        tapSettingRow(openAccountSettingsFromHome(), R.string.setting_title_profile_edit)
        return opened(ProfileDetailActivity::class.java).get()
    }

    /** Taps [image] and picks "Delete" in its photo menu. */
    private fun removeImage(image: ImageView) {
        tap(image)
        // The dialog's list is the photo menu, whose entry at index 1 is clicked.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The click is given that row's view from the adapter, as a click on a real row would be.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        idle()
    }

    @Test
    fun theAvatarAndCoverAreRemovedAndTheNicknameSaved() {
        // The account starts with an icon and a cover URL under the server's base URL, so there
        // are two images to remove.
        val (me, token) = server.createAccount("Old name", "device-edit")
        synchronized(server) {
            me.profileIcon = server.baseUrl + "media/icon/icon.png"
            me.coverImage = server.baseUrl + "media/cover/cover.png"
        }
        get<AccountManager>().login(me.id, token)
        val editor = openEditor()
        // The first two shown image views are taken as the avatar and the cover, in layout order.
        val images = views(editor.window.decorView).filterIsInstance<ImageView>().filter { it.isShown }
        removeImage(images[0])
        removeImage(images[1])
        views(editor.window.decorView).filterIsInstance<EditText>().first().setText("New name")
        tapMenuItem(editor, R.string.common_save)
        // Saving finishes the editor, and the server is read only after that.
        awaitUntil { editor.isFinishing }
        assertEquals(listOf<Any?>("New name", null, null), synchronized(server) { listOf(me.nickname, me.profileIcon, me.coverImage) })
    }

    @Test
    fun aNicknameWithABannedUserWordIsNotSent() {
        val (me, token) = server.createAccount("Plain", "device-edit-ban")
        // The ban word is added with the "user" kind and removed in finally, so later tests on the
        // same server do not meet it.
        synchronized(server) { server.banWords += "scamboss" to "user" }
        try {
            get<AccountManager>().login(me.id, token)
            // The ban words are fetched and blocked on before the editor opens, so they are loaded
            // when save is tapped.
            get<BanWordsRepository>().fetchBanWords().blockingGet()
            val editor = openEditor()
            views(editor.window.decorView).filterIsInstance<EditText>().first().setText("The scamboss")
            tapMenuItem(editor, R.string.common_save)
            // No request is expected, so there is nothing to wait for; the test idles 300 ms and
            // then checks that the nickname is unchanged.
            idleFor(300)
            assertEquals("Plain", synchronized(server) { me.nickname })
        } finally {
            synchronized(server) { server.banWords.remove("scamboss" to "user") }
        }
    }
}
