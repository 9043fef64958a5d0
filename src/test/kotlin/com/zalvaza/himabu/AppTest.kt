package com.zalvaza.himabu

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.Fragment
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.koin.standalone.KoinComponent
import org.koin.standalone.StandAloneContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import stubserver.StubServer

/**
 * Base of the tests that run the app as it ships: HimabuApplication from the manifest, its Koin
 * modules, and every host it names pointed at one stub server for the whole run.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest : KoinComponent {

    val server: StubServer get() = sharedServer

    @After
    fun stopApp() = StandAloneContext.stopKoin()

    /** Robolectric's MediaPlayer refuses a source it has no media info for; give every source some, so effect sounds play. */
    @Before
    fun playableSounds() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }

    fun <T : Activity> launch(type: Class<T>): T = Robolectric.buildActivity(type).setup().get().also { idle() }

    /** Runs what the main thread has queued. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets background requests finish, running the main thread's work, until [done] or 10 s. */
    fun awaitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun click(view: View) {
        view.performClick()
        idle()
    }

    fun FragmentActivity.fragment(tag: String): Fragment? = supportFragmentManager.findFragmentByTag(tag)

    companion object {
        private val sharedServer = StubServer(port = 0)
        private var started = false

        @BeforeClass
        @JvmStatic
        fun startServer() {
            if (started) return
            sharedServer.start()
            started = true
            mapOf("baseUrl" to "", "cassandraUrl" to "cassandra/", "externalApiUrl" to "external/",
                "blogUrl" to "blog/", "outsideUrl" to "").forEach { (name, path) ->
                System.setProperty("himabu.$name", sharedServer.baseUrl + path)
            }
        }
    }
}
