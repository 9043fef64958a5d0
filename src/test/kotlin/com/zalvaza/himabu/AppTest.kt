package com.zalvaza.himabu

import android.app.Activity
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.Fragment
import app.qr.util.TimeUtils
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.main.MainActivity
import com.zalvaza.himabu.setting.activity.AccountSettingActivity
import com.zalvaza.himabu.setting.activity.SettingActivity
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.koin.standalone.KoinComponent
import org.koin.standalone.StandAloneContext
import org.koin.standalone.get
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import retrofit2.Retrofit
import stubserver.StubServer
import java.time.Duration

/**
 * Base of the tests that run the app as it ships: HimabuApplication from the manifest, its Koin
 * modules, and every host it names pointed at one stub server for the whole run.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest : KoinComponent {

    val server: StubServer get() = sharedServer

    /**
     * The app ends with its test: its background work stops, so a late answer (a logout, say) can't reach the next
     * test's app through the process-wide state they share (Realm's context, the host properties): requests still
     * under way end before the next test starts.
     */
    @After
    fun stopApp() {
        val calls = apiCalls
        Schedulers.shutdown()
        val end = System.currentTimeMillis() + 5_000
        while (calls.runningCallsCount() > 0 && System.currentTimeMillis() < end) Thread.sleep(20)
        StandAloneContext.stopKoin()
        Schedulers.start()
    }

    /** How far the app's clock (TimeUtils) runs ahead of the test's. */
    var clockOffset = 0L

    @Before
    fun steerTheAppClock() {
        TimeUtils.clock = { System.currentTimeMillis() + clockOffset }
    }

    @After
    fun restoreTheAppClock() {
        TimeUtils.clock = { System.currentTimeMillis() }
    }

    /** Taps a button that ignores taps within a second of the last one, a moment later. */
    fun tapAfterThrottle(view: View) {
        clockOffset += 2_000
        click(view)
    }

    /** The app's API requests, to wait for them. */
    private val apiCalls get() = (get<Retrofit>(name = "HimabuApi").callFactory() as OkHttpClient).dispatcher

    /** A test that changes the server's app settings (maintenance, minimum version) leaves them as they were. */
    @After
    fun restoreServerSettings() = server.appSettings.run { clear(); putAll(defaultSettings) }

    /** Robolectric's MediaPlayer refuses a source it has no media info for; give every source some, so effect sounds play. */
    @Before
    fun playableSounds() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }

    fun <T : Activity> launch(type: Class<T>): T = Robolectric.buildActivity(type).setup().get().also { idle() }

    /** Runs what the main thread has queued. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets background requests finish, running the main thread's work, until [done] or 30 s. */
    fun awaitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Lets [millis] pass on the main thread's clock (animations, delayed work) and in background requests. */
    fun idleFor(millis: Long) {
        repeat((millis / 20).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        idle()
    }

    fun click(view: View) {
        view.performClick()
        idle()
    }

    fun FragmentActivity.fragment(tag: String): Fragment? = supportFragmentManager.findFragmentByTag(tag)

    /** Taps [view] as a finger can: scrolled into sight, it must be shown on screen with some size. */
    fun tap(view: View) {
        view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
        idle()
        val onScreen = Rect()
        assertTrue("not on screen: $view", view.isShown && view.getGlobalVisibleRect(onScreen) && !onScreen.isEmpty)
        click(view)
    }

    /** The view [find] gives once it is on screen, looked up again meanwhile: a list may rebind its rows. */
    fun onScreen(find: () -> View): View {
        var view: View? = null
        awaitUntil {
            view = find().apply { requestRectangleOnScreen(Rect(0, 0, width, height), true) }
            idle()
            view!!.isShown && view!!.getGlobalVisibleRect(Rect())
        }
        return view!!
    }

    /** Picks the options menu item titled [title] of [activity]'s action bar. */
    fun tapMenuItem(activity: Activity, title: Int) {
        val menu = views(activity.window.decorView).filterIsInstance<Toolbar>().first().menu as MenuBuilder
        val items = (0 until menu.size()).map { menu.getItem(it) }
        menu.performItemAction(items.first { it.title == activity.getString(title) }, 0)
        idle()
    }

    /** The settings list's row titled [title], or null while the list has none. */
    fun settingRow(activity: Activity, title: Int): View? =
        activity.findViewById<ViewGroup>(ViewIdResources.listLayout).children
            .firstOrNull { it.findViewById<TextView>(R.id.textTitle)?.text == activity.getString(title) }

    /** Taps the row titled [title] on a settings screen (base2/SettingsActivity). */
    fun tapSettingRow(activity: Activity, title: Int) = tap(settingRow(activity, title)!!)

    /** From the home screen: the menu's "Setting title", then the "Account settings" row. */
    fun openAccountSettingsFromHome(): AccountSettingActivity {
        tapMenuItem(launch(MainActivity::class.java), R.string.setting_title)
        tapSettingRow(opened(SettingActivity::class.java).get(), R.string.account_setting_title)
        // Its rows change once the phone number check answers.
        return opened(AccountSettingActivity::class.java).get().also { awaitUntil { apiCalls.runningCallsCount() == 0 }; idleFor(100) }
    }

    /** Opens the screen the app started last, which must be a [type], as the system would. */
    fun <T : Activity> opened(type: Class<T>): ActivityController<T> {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(type.name, intent?.component?.className)
        return Robolectric.buildActivity(type, intent).setup().also { idle() }
    }

    /** The bytes the server keeps under its media [url]. */
    fun storedMedia(url: String): ByteArray = server.media.getValue(url.substringAfter("/media/").substringBefore('/')).second

    /** Width and height of the picture the server keeps under its media [url]. */
    fun storedImageSize(url: String) = javax.imageio.ImageIO.read(storedMedia(url).inputStream()).let { listOf(it.width, it.height) }

    /** Crops on uCrop's own screen, which [host] started last, and hands its result back to [host]. */
    fun cropOnUCropsScreen(host: Activity) {
        val crop = opened(com.yalantis.ucrop.UCropActivity::class.java).get()
        awaitUntil { crop.findViewById<View>(com.yalantis.ucrop.R.id.ucrop).alpha > 0 }
        tapMenuItem(crop, com.yalantis.ucrop.R.string.ucrop_menu_crop)
        awaitUntil { crop.isFinishing }
        shadowOf(host).receiveResult(crop.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
    }

    /** Lets a pager's page change run for [millis]: a device draws frames, and drawing is what moves the pager. */
    fun drawFrames(root: View, millis: Long) = repeat((millis / 20).toInt()) {
        root.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.width, root.height, android.graphics.Bitmap.Config.ARGB_8888)))
        idleFor(20)
    }

    /** The shown TextViews under [root] whose text contains [text]. */
    fun shownTexts(root: View, text: String): List<TextView> =
        views(root).filterIsInstance<TextView>().filter { it.isShown && text in it.text.toString() }

    fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    companion object {
        /** The server of this sandbox; a test class may fill it before its tests' app starts (in a @BeforeClass). */
        internal val sharedServer = StubServer(port = 0)
        /** The server's app settings as it starts (with the news page it names). */
        private lateinit var defaultSettings: Map<String, String>
        private var started = false

        /**
         * Each Robolectric sandbox (one per configuration, e.g. graphics mode) loads its own AppTest and so its own
         * server, while the host properties are the JVM's: every class points them at its sandbox's server again.
         */
        @BeforeClass
        @JvmStatic
        fun startServer() {
            if (!started) {
                sharedServer.start()
                defaultSettings = sharedServer.appSettings.toMap()
            }
            started = true
            mapOf("baseUrl" to "", "cassandraUrl" to "cassandra/", "externalApiUrl" to "external/",
                "blogUrl" to "blog/", "outsideUrl" to "").forEach { (name, path) ->
                System.setProperty("himabu.$name", sharedServer.baseUrl + path)
            }
        }
    }
}
