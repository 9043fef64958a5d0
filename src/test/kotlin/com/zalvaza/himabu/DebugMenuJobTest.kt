/*
 * A Robolectric test that logs a stub-server account in, opens the home screen and drives the
 * debug menu through its key combination, picking entries by the start of their label. It checks
 * the colour test screen first. It then arms each mock error and pings the server time, waiting
 * until the ban is recorded or the user is logged out. The companion turns the debug build on
 * before the class runs, and clears the property and zeroes the menu's mock settings afterwards.
 */
package com.zalvaza.himabu

import android.view.KeyEvent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.ban.Ban
import com.zalvaza.himabu.main.MainActivity
import com.zalvaza.himabu.util.ColorTestActivity
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.shadows.ShadowDialog

/** L6: in a debug build both volume keys open the debug menu; its mock errors take the server error's path; it opens the colour test. */
class DebugMenuJobTest : AppTest() {

    /**
     * Presses both volume keys, then releases both; the menu then shows as the latest dialog.
     */
    private fun pick(screen: MainActivity, entry: String) {
        screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        screen.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP))
        screen.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN))
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Takes the first entry whose label starts with [entry], so a prefix like "Mock error -21"
        // is enough; no match throws.
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString().startsWith(entry) }
        list.performItemClick(null, index, index.toLong())
        idle()
    }

    @Test
    fun mockErrorsBanAndLogOutAsTheServersWouldAndTheColourTestOpens() {
        val (me, token) = server.createAccount("Dev", "device-debug")
        get<AccountManager>().login(me.id, token)
        val home = launch(MainActivity::class.java)

        pick(home, "Color test")
        val colours = opened(ColorTestActivity::class.java).get()
        assertTrue(views(colours.window.decorView).any { it is TextView && it.text == "surface_contrast" })

        // Arming a mock error does nothing alone: the ping is the request that gets it, and the
        // wait ends once Ban reports the ban.
        pick(home, "Mock error -21")
        pick(home, "Ping server time")
        awaitUntil { get<Ban>().isBanned() }

        pick(home, "Mock error -18")
        pick(home, "Ping server time")
        awaitUntil { get<AccountManager>().currentUser == null }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun debugBuild() {
            // Set before this class's tests launch the app.
            System.setProperty("himabu.debug", "true")
        }

        @AfterClass
        @JvmStatic
        fun releaseBuild() {
            System.clearProperty("himabu.debug")
            // Zeroed so later test classes make no mock errors.
            DebugMenu.settings.responseErrorCode = 0
            DebugMenu.settings.networkErrorCode = 0
            DebugMenu.settings.responseBanUntil = 0
        }
    }
}
