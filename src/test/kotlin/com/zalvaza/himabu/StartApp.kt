package com.zalvaza.himabu

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer
import java.io.File
import java.io.FileOutputStream

/**
 * The start command of the README (not a test: Surefire runs only *Test classes). It starts the
 * stub server, boots HimabuApplication under Robolectric, launches the launcher activity, follows
 * the screens it hands on to, prints the views the last one shows with their texts, and writes a
 * PNG of it to the file the himabu.screenPng property names (default screen.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0
        ).first().activityInfo
        var intent = Intent(Intent.ACTION_MAIN).setClassName(app, launcher.name)
        var activity: Activity
        while (true) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, intent).setup().get()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            val next = shadowOf(activity).nextStartedActivity
            if (next == null || !activity.isFinishing) break
            intent = next
        }
        val root = activity.window.decorView
        println("Screen: ${activity.javaClass.name}")
        printViews(root, 1)
        val file = File(System.getProperty("himabu.screenPng", "screen.png"))
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${file.absolutePath}")
    }

    private fun printViews(view: View, depth: Int) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.toString().orEmpty()
        val hint = (view as? EditText)?.hint?.toString()
        println("  ".repeat(depth) + view.javaClass.simpleName +
                (id?.let { " #$it" } ?: "") +
                (if (text.isNotEmpty()) " \"$text\"" else "") +
                (hint?.let { " (hint \"$it\")" } ?: ""))
        if (view is ViewGroup) (0 until view.childCount).forEach { printViews(view.getChildAt(it), depth + 1) }
    }

    companion object {
        private val server = StubServer(port = 0)

        /** Runs before the Application is created, so every host the app names is this server. */
        @BeforeClass
        @JvmStatic
        fun startServer() {
            server.start()
            mapOf("baseUrl" to "", "cassandraUrl" to "cassandra/", "externalApiUrl" to "external/",
                "blogUrl" to "blog/", "outsideUrl" to "").forEach { (name, path) ->
                System.setProperty("himabu.$name", server.baseUrl + path)
            }
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }
}
