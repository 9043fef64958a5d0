/*
 * Reports screenshots by listening for media store image changes between start and stop. Each
 * change runs a query for the newest image. That image is passed to the listener only if it was
 * added within RECENT_SECONDS, its path or name holds "screenshot", and its path differs from the
 * one last reported. Callbacks run on the main looper, so both the query and the listener call
 * happen on the main thread.
 */
package com.zalvaza.himabu.util

import android.content.ContentResolver
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import java.util.concurrent.TimeUnit

/**
 * Watches the media store for new images while started and tells the listener when the newest one
 * looks like a screenshot taken just now (its path or name holds "screenshot").
 */
class ScreenshotObserver(
    private val contentResolver: ContentResolver,
    private val listener: ScreenshotListener
) {

    interface ScreenshotListener {
        fun onScreenshotTaken(path: String)
    }

    private var isObserving = false

    /** The media store reports one shot several times; each path is passed on once. */
    private var lastReportedPath: String? = null

    /**
     * The main-looper handler keeps onChange on the main thread, so lastReportedPath is only read
     * and written there.
     */
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            super.onChange(selfChange, uri)
            // A null uri falls back to the whole external images table, which the query still
            // sorts newest first.
            findRecentScreenshot(uri ?: MediaStore.Images.Media.EXTERNAL_CONTENT_URI)?.let { path ->
                if (path != lastReportedPath) {
                    lastReportedPath = path
                    listener.onScreenshotTaken(path)
                }
            }
        }
    }

    /**
     * The isObserving flag makes start and stop idempotent, so repeated calls never register the
     * observer twice or unregister one that is not registered.
     */
    fun start() {
        if (isObserving) {
            return
        }
        contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer)
        isObserving = true
    }

    fun stop() {
        if (!isObserving) {
            return
        }
        contentResolver.unregisterContentObserver(observer)
        isObserving = false
    }

    fun register() = start()

    fun unregister() = stop()

    @Suppress("DEPRECATION")
    private fun findRecentScreenshot(uri: Uri): String? {
        val projection = arrayOf(
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED
        )
        val cursor = try {
            contentResolver.query(uri, projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")
        } catch (e: SecurityException) {
            // Without storage permission nothing can be read, so nothing is reported.
            null
        } ?: return null
        cursor.use {
            if (!it.moveToFirst()) {
                return null
            }
            // When DATA is null the display name is tried next; when both are null the change is
            // ignored.
            val path = it.getString(it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
                ?: it.getString(it.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME))
                ?: return null
            val addedSeconds = it.getLong(it.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED))
            val nowSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
            // DATE_ADDED is in seconds, so the current time is converted to seconds too; an image
            // added 12 seconds ago fails the 10-second test.
            val isRecent = nowSeconds - addedSeconds <= RECENT_SECONDS
            return if (isRecent && path.contains("screenshot", ignoreCase = true)) path else null
        }
    }

    private companion object {
        const val RECENT_SECONDS = 10L
    }
}
