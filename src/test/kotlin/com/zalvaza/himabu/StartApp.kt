package com.zalvaza.himabu

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start command of the README (not a test: Surefire runs only *Test classes). With the stub
 * server of AppTest, it boots HimabuApplication under Robolectric, launches the launcher activity (the
 * activity the enabled launcher alias stands for), follows
 * the screens it hands on to, prints the views the last one shows with their texts, and writes a
 * PNG of it to the file the himabu.screenPng property names (default screen.png).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0
        ).first().activityInfo
        var intent = Intent(Intent.ACTION_MAIN).setClassName(app, launcher.targetActivity ?: launcher.name)
        var activity: Activity
        while (true) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, intent).setup().get()
            idle()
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
}
