/*
 * Tests the home screen: the create-post button, an intent that switches to the My Page tab, and
 * the maintenance and forced update dialogs that server app settings drive. Helpers find dialogs
 * through ShadowDialog. host() unwraps a dialog's context to its Activity, so maintenanceDialogOn
 * can tell which screen shows the dialog. forcedUpdateShowing matches alerts by their title text.
 * After a setting changes, MainActivity is launched so the setting is fetched, and the dialog is
 * checked on a later launch or by waiting.
 */
package com.zalvaza.himabu.main

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bralevio.himabuThai.R
import com.google.android.material.tabs.TabLayout
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.common.dialog.SimpleAlertDialog
import com.zalvaza.himabu.post.create.CreatePostActivity
import com.zalvaza.himabu.profile.fragment.ProfileFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The home screen: its tabs, the timeline's new post entry, and the checks made on every resume. */
class HomeScreenTest : AppTest() {

    private fun logIn(nickname: String) {
        val (user, token) = server.createAccount(nickname, "device-$nickname")
        get<AccountManager>().login(user.id, token)
    }

    private fun Dialog.host(): Context? {
        var context: Context? = context
        // Stops at the first Activity, or at a context that is not a wrapper.
        while (context is ContextWrapper && context !is Activity) context = context.baseContext
        return context
    }

    private fun maintenanceDialogOn(activity: Activity) =
        ShadowDialog.getShownDialogs().any { it is SimpleAlertDialog && it.isShowing && it.host() == activity }

    private fun forcedUpdateShowing() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().any {
        // The title is read from the alert's R.id.alertTitle view and compared with the force
        // update title string.
        it.isShowing && it.findViewById<TextView>(R.id.alertTitle)?.text ==
            RuntimeEnvironment.getApplication().getString(R.string.force_update_alert_title)
    }

    @Test
    fun timelineButtonsStartAPostAndAnIntentOpensMyPageWithTheOwnProfile() {
        logIn("Mai")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        idle()

        click(activity.findViewById(R.id.buttonCreatePost))
        // Robolectric only records the start, so the recorded intent's class is checked instead of
        // a new screen.
        assertEquals(CreatePostActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // newIntent delivers a second intent to the running activity; -1 is passed as the
        // launcher's last argument as it stands.
        controller.newIntent(MainActivity.launcher.createIntent(activity, MainActivity.Tab.MY_PAGE.ordinal, -1))
        idle()

        assertEquals(MainActivity.Tab.MY_PAGE.ordinal, activity.findViewById<TabLayout>(R.id.homeTabLayout).selectedTabPosition)
        assertTrue(activity.fragment(MainActivity.Tab.MY_PAGE.name) is ProfileFragment)
        // The timeline's action bar is hidden on My Page.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.timelineActions).visibility)
    }

    @Test
    fun maintenanceDialogShowsOnlyWhileTheServerSaysMaintenance() {
        logIn("Ploy")
        assertFalse(maintenanceDialogOn(launch(MainActivity::class.java)))

        // The second launch fetches the flag, and the preference is awaited; only then does a
        // third launch show the dialog.
        server.appSettings["is_maintenanced"] = "1"
        launch(MainActivity::class.java)
        awaitUntil { get<AppPreferences>().serverMaintenancing }

        assertTrue(maintenanceDialogOn(launch(MainActivity::class.java)))
    }

    @Test
    fun updateIsForcedOnlyWhenTheServerMinimumIsAboveTheAppVersion() {
        logIn("Nam")
        launch(MainActivity::class.java)
        assertFalse(forcedUpdateShowing())

        // 9.1 is set as a minimum meant to be above the app's version; without the setting, no
        // forced update shows.
        server.appSettings["minimum_app_version_required"] = "9.1"
        launch(MainActivity::class.java)

        awaitUntil { forcedUpdateShowing() }
    }
}
