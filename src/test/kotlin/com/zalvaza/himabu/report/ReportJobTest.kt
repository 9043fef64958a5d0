/*
 * Drives the report flow end to end against the stub server: a profile's "…" menu leads to
 * ReportActivity, whose category popup, detail text and send action produce one stored report,
 * after which ReportImageUploader attaches screenshots to that report's id. A second test
 * registers a LINE activity for line: links in the shadow package manager, then checks that
 * ReportLauncher's support contact becomes a LINE message link that carries the user id and the
 * place of the problem.
 */
package com.zalvaza.himabu.report

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.widget.EditText
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.interactor.ReportImageUploader
import com.zalvaza.himabu.main.MainActivity
import com.zalvaza.himabu.profile.activity.ProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File

/** C6 report a user (category, text, screenshots), C7 contact the support through LINE first. */
class ReportJobTest : AppTest() {

    @Test
    fun aUserIsReportedFromTheProfileWithCategoryTextAndScreenshots() {
        // Two accounts: the reporter logs in below, and the other is the one whose profile is
        // reported.
        val (me, token) = server.createAccount("Suda", "device-report")
        val (other, _) = server.createAccount("Troll", "device-report-1")
        get<AccountManager>().login(me.id, token)
        val profile = Robolectric.buildActivity(ProfileActivity::class.java,
            ProfileActivity.createIntent(RuntimeEnvironment.getApplication(), other.id)).setup().get()
        // The "…" entry shows only once the profile has loaded, so the test waits for it before
        // tapping.
        awaitUntil { shownTexts(profile.window.decorView, "…").isNotEmpty() }
        tap(shownTexts(profile.window.decorView, "…").first())
        // The menu is found by class simple name among the activity's fragments; first throws if
        // no BottomSheetMenuDialog is attached.
        val menu = profile.supportFragmentManager.fragments.first { it.javaClass.simpleName == "BottomSheetMenuDialog" }
        awaitUntil { shownTexts(menu.requireView(), profile.getString(R.string.profile_menu_report)).isNotEmpty() }
        click(shownTexts(menu.requireView(), profile.getString(R.string.profile_menu_report)).first())

        val report = opened(ReportActivity::class.java).get()
        tap(report.findViewById(R.id.textCategory))
        // Tapping the category field shows a popup menu, which Robolectric records as the latest
        // one; the spam item is picked from it by its title.
        val categories = ShadowPopupMenu.getLatestPopupMenu()
        val spam = (0 until categories.menu.size()).map { categories.menu.getItem(it) }
            .first { it.title == report.getString(R.string.report_category_spam_content) }
        // Calls the menu item's invoke method by reflection, which runs its click handling as a
        // user's choice would.
        spam.javaClass.getMethod("invoke").invoke(spam)
        report.findViewById<EditText>(R.id.detail).setText("Sends the same advert to everyone")
        tapMenuItem(report, R.string.common_send)
        // Sending finishes the report screen, so isFinishing marks that the request is done before
        // the server is read.
        awaitUntil { report.isFinishing }
        // single fails unless exactly one report by this user is stored; the server's lists are
        // read under its lock.
        val kept = synchronized(server) { server.social.reports.single { it.reporterId == me.id } }
        // The spam category arrives as category id 1, and the report targets the users resource
        // with the other account's id.
        assertEquals(listOf("users", other.id, 1L, "Sends the same advert to everyone"),
            listOf(kept.type, kept.targetId, kept.categoryId, kept.reason))

        // Five one-byte temporary .jpg files, holding byte values 1 to 5, are uploaded as
        // screenshots.
        val screenshots = (1..5).map { i -> File.createTempFile("shot$i", ".jpg").apply { writeBytes(byteArrayOf(i.toByte())) }.path }
        // blockingLast waits for the uploader's last emission, so the uploads have ended before
        // the check.
        get<ReportImageUploader>().uploadReportImages("users", other.id, kept.id, screenshots).blockingLast()
        // Every screenshot slot of the stored report must be filled; by the message there are
        // four, so the fifth file finds no slot.
        assertTrue("four slots filled, the fifth image left out", synchronized(server) { kept.screenshots.all { it != null } })
    }

    @Test
    fun contactingTheSupportOpensTheLineAccountFirst() {
        val (me, token) = server.createAccount("Wan", "device-contact")
        get<AccountManager>().login(me.id, token)
        val app = RuntimeEnvironment.getApplication()
        val config = get<HimabuConfig>()
        // LINE's package and activity are added with a VIEW filter for the line scheme, so a line:
        // link resolves to an installed app.
        val line = ComponentName("jp.naver.line.android", "jp.naver.line.android.Line")
        shadowOf(app.packageManager).addActivityIfNotPresent(line)
        shadowOf(app.packageManager).addIntentFilterForActivity(line, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("line")
        })

        // sendReport gets the launched MainActivity and the server error place; the intent it
        // starts is read back from the shadow application.
        get<ReportLauncher>().sendReport(launch(MainActivity::class.java), ReportLauncher.ReportPlace.ServerError)
        val sent = shadowOf(app).nextStartedActivity
        assertTrue(sent.dataString!!, sent.dataString!!.startsWith("line://oaMessage/@${config.supportLineId}/?"))
        // The decoded query is the message text: it must hold a UserID line with this user's id
        // and the localized server error place name.
        val body = Uri.decode(sent.data!!.encodedQuery)
        assertTrue(body, "UserID: ${me.id}\n" in body && app.getString(R.string.report_place_server_error) in body)
    }
}
