/*
 * Gives a user a school year that has rolled over on the stub server. It then checks that the home
 * screen raises the school update alert, that the update screen cannot be left with back, and that
 * saving a new school type and grade finishes it. Dialogs are found through Robolectric's
 * ShadowDialog. schoolDialogOn matches the alert by its message and by the Activity behind the
 * dialog's context.
 */
package com.zalvaza.himabu.idcardcheck

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.api.HimabuApi
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.main.MainActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.rollSchoolYear

/** J3: the forced school update a new school year brings. */
class ForceUpdateSchoolJobTest : AppTest() {


    /**
     * Clicks row [index] of the newest list dialog.
     */
    private fun pick(index: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, index, 0)
        // Idles so the click's result is applied before the next tap.
        idle()
    }

    private fun schoolDialogOn(activity: MainActivity): AlertDialog? = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().firstOrNull {
        var context: Context? = it.context
        // A dialog's context can be a ContextWrapper around the Activity, so base contexts are
        // unwrapped until an Activity or a non-wrapper is reached; only then can it be compared
        // with [activity].
        while (context is ContextWrapper && context !is Activity) context = context.baseContext
        it.isShowing && context == activity &&
            it.findViewById<TextView>(android.R.id.message)?.text == activity.getString(R.string.alert_update_school_info)
    }

    @Test
    fun aNewSchoolYearForcesTheSchoolUpdateWhichSavingClears() {
        val (user, token) = server.createAccount("Bank", "device-Bank")
        // Grade 2 is the value the later wait expects the save to change; it is written under the
        // server's lock, as other writes to server data in these tests are.
        synchronized(server) { user.schoolType = 2; user.grade = 2 }
        server.rollSchoolYear(user.id)
        get<AccountManager>().login(user.id, token)
        // Refreshing here brings the rolled school year into the app before the home screen
        // starts.
        get<AccountRepository>().refreshUser().blockingGet()

        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        awaitUntil { schoolDialogOn(home) != null }
        // The negative button starts the update screen; Robolectric only records that start, so
        // the recorded intent is built into the activity by hand.
        schoolDialogOn(home)!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        val update = Robolectric.buildActivity(ForceUpdateSchoolActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()

        update.onBackPressed()
        // Back must not close the update screen: the update cannot be skipped.
        assertFalse(update.isFinishing)
        // The user has no birth date: every school type is offered.
        tapAfterThrottle(update.findViewById(R.id.textSchoolType))
        pick(1)
        tapAfterThrottle(update.findViewById(R.id.textGrade))
        pick(1)
        tapAfterThrottle(update.findViewById(R.id.buttonSave))
        // Both are awaited together: the confirmation alert, and the server holding a grade other
        // than 2.
        awaitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true && user.grade != 2 }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(update.isFinishing)

        // blockingGet throws if the request fails, so the timeline must answer normally after the
        // save.
        get<HimabuApi>().getTimeline(isVip = false).blockingGet()
    }
}
