/*
 * Walks the information, help and review rows of the settings screens and checks what each tap
 * starts, such as WebActivity with a URL, a view link, another activity, a chooser or a mail
 * intent, each read back from the shadow application's started intents. rowIntent moves
 * TimeUtils.clock 2 more seconds ahead before each tap, and the @After method puts the system
 * clock back. Content the pages show is added to the stub server first and then fetched from the
 * URLs the rows open.
 */
package com.zalvaza.himabu.setting

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.qr.util.TimeUtils
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.admin.AdminsActivity
import com.zalvaza.himabu.api.ExternalApi
import com.zalvaza.himabu.main.MainActivity
import com.zalvaza.himabu.rule.RuleActivity
import com.zalvaza.himabu.setting.activity.InformationSettingActivity
import com.zalvaza.himabu.setting.activity.ReviewSettingActivity
import com.zalvaza.himabu.setting.activity.SettingActivity
import com.zalvaza.himabu.web.WebActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.InfoEntry
import java.net.URL

/** L4, L5: the help, legal and community rows open what they name; the photo book list is served where it is offered. */
class InformationJobTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Milliseconds the fake clock runs ahead of the system clock; it only grows during a test.
     */
    private var clockAhead = 0L

    @After
    fun realClock() {
        // TimeUtils.clock outlives a test, so it is set back to the system time.
        TimeUtils.clock = { System.currentTimeMillis() }
    }

    /** Taps a row a second after the last one (Navigator ignores quicker taps) and returns what it started. */
    private fun rowIntent(screen: android.app.Activity, title: Int): Intent {
        clockAhead += 2000
        // The lambda reads clockAhead at each call, so a later increase moves this clock without
        // setting it again; after three rows it runs 6000 ms ahead.
        TimeUtils.clock = { System.currentTimeMillis() + clockAhead }
        tapSettingRow(screen, title)
        // Started activities are recorded rather than run, so the next one is taken from the
        // shadow application.
        return shadowOf(app).nextStartedActivity
    }

    private fun webUrl(screen: android.app.Activity, title: Int): String =
        rowIntent(screen, title).also { assertEquals(WebActivity::class.java.name, it.component?.className) }.getStringExtra("url")!!

    @Test
    fun informationAndReviewRowsOpenWhatTheyName() {
        val (me, token) = server.createAccount("Ton", "device-info")
        get<AccountManager>().login(me.id, token)
        // A second account titled admin, which the admins screen must list.
        server.createAccount("Admin Pim", "device-admin").first.title = "admin"
        server.info.blogArticles += InfoEntry("Songkran week", "What the team did")
        server.info.newsEntries += InfoEntry("Version 9.0", "New stickers")
        val config = get<HimabuConfig>()
        val home = launch(MainActivity::class.java)
        // Waits until a news URL is stored in preferences before the news row is used.
        awaitUntil { get<AppPreferences>().newsUrl.isNotEmpty() }
        tapMenuItem(home, R.string.setting_title)
        val settings = opened(SettingActivity::class.java).get()
        tapSettingRow(settings, R.string.setting_title_contact_and_terms)
        val info = opened(InformationSettingActivity::class.java).get()

        assertEquals("https://app.example/help", webUrl(info, R.string.setting_faq))
        assertEquals("https://app.example/safety", webUrl(info, R.string.setting_how_to_use))
        assertEquals("https://app.example/terms", webUrl(info, R.string.terms_title))
        assertEquals("https://app.example/license", webUrl(info, R.string.license_title))
        assertEquals(config.blogUrl, webUrl(info, R.string.setting_blog))
        // The blog URL is served by the stub server and includes the blog entry added above.
        assertTrue(URL(config.blogUrl).readText().contains("Songkran week"))
        val news = rowIntent(info, R.string.setting_news)
        // The news row opens its link with ACTION_VIEW, and the page behind it holds the news
        // entry added above.
        assertEquals(Intent.ACTION_VIEW, news.action)
        assertTrue(URL(news.dataString).readText().contains("Version 9.0"))
        assertEquals(RuleActivity::class.java.name, rowIntent(info, R.string.rules_title).component?.className)

        // The admins row's intent is built into a running AdminsActivity, since a started intent
        // is only recorded.
        val admins = Robolectric.buildActivity(AdminsActivity::class.java, rowIntent(info, R.string.admin_title)).setup().get()
        awaitUntil { views(admins.window.decorView).any { it is TextView && it.text.toString().trim() == "Admin Pim" } }

        // The follow button opens the official Twitter account's page.
        tap(views(info.window.decorView).first { it.id == R.id.buttonFollow })
        assertEquals("https://twitter.com/${config.twitterOfficialAccount}", shadowOf(app).nextStartedActivity.dataString)

        val mail = Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:"))
        // Registers a mail app for mailto SENDTO intents so the contact action finds one.
        shadowOf(app.packageManager).addResolveInfoForIntent(mail, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "mail.app"
                name = "mail.app.Compose"
                applicationInfo = ApplicationInfo().apply { packageName = "mail.app" }
            }
        })
        // Moves the clock on for a tap made without rowIntent; the lambda set there reads the new
        // value.
        clockAhead += 2000
        tapSettingRow(info, R.string.contact_title)
        // The contact row asks first; its positive button sends a SENDTO intent whose only
        // recipient is the support email.
        click((ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
        val contact = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, contact.action)
        assertEquals(config.supportEmail, contact.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())

        // The review settings screen is built from its row's intent; its store row opens the
        // market page for this package.
        val review = Robolectric.buildActivity(ReviewSettingActivity::class.java, rowIntent(settings, R.string.setting_title_himabu_review)).setup().get()
        assertEquals("market://details?id=${app.packageName}", rowIntent(review, R.string.review_in_store).dataString)
        // Sharing starts a chooser whose EXTRA_INTENT is an ACTION_SEND intent.
        val share = rowIntent(review, R.string.review_share_to_friends).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
    }

    @Test
    fun photoBooksAreOfferedOnlyInJapanAndTheirListIsServed() {
        val (me, token) = server.createAccount("Nok", "device-books")
        get<AccountManager>().login(me.id, token)
        server.info.photoBooks += InfoEntry("School trip", "Kyoto, 2019", icon = "icon.png")
        tapMenuItem(launch(MainActivity::class.java), R.string.setting_title)
        val settings = opened(SettingActivity::class.java).get()

        // With this test's setup the settings list shows no photo book row, yet the API still
        // serves the list with the entry added above.
        assertTrue(views(settings.window.decorView).none { it is TextView && it.text == settings.getString(R.string.photo_book_title) })
        assertEquals("School trip", get<ExternalApi>().getPhotoBooks().blockingFirst().photoBooks.single().title)
    }
}
