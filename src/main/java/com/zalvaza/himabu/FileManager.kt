/*
 * Lays out app storage. Chat room images and pictures go under filesDir, while media, videos and
 * temp files go under cacheDir. Each directory getter creates its directory on demand, replacing a
 * plain file of the same name, so callers can write straight into the returned path. The clear
 * methods delete a tree asynchronously on the RxJava io scheduler, log success and discard errors.
 */
package com.zalvaza.himabu

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import app.imageloader.ignoreResult
import app.qr.util.LogConfig
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File

class FileManager(private val context: Context) {

    /**
     * Built from the package name, so package a.b yields a.b.fileprovider.
     */
    val authority: String = context.packageName + ".fileprovider"

    private fun getChatRoomDir(roomId: Long): File {
        val dir = File(File(context.filesDir, "chatRooms"), roomId.toString())
        return dir.ensureDirectory()
    }

    private fun getPicturesDir(): File {
        val dir = File(context.filesDir, "pictures")
        return dir.ensureDirectory()
    }

    fun saveResourceAsPng(resId: Int): String {
        // The PNG goes to a fresh uniquely named tmp_ file in cacheDir. Nothing here deletes it,
        // so the caller owns the returned path.
        val output = createTempFile()
        output.outputStream().use { output ->
            BitmapFactory.decodeResource(context.resources, resId)
                .compress(Bitmap.CompressFormat.PNG, 100, output)
        }
        return output.absolutePath
    }

    fun getChatRoomImageFile(roomId: Long, imageSeq: Long): File {
        // Yields paths such as filesDir/chatRooms/42/7.jpg. Only the directory is created, not the
        // file.
        return File(getChatRoomDir(roomId), "$imageSeq.jpg")
    }

    fun getCameraImageFile(): File {
        // The name is fixed, so every call returns the same path and a new capture overwrites the
        // previous one.
        return File(getPicturesDir(), "camera.jpg")
    }

    fun getQrImageFile(): File {
        return File(getPicturesDir(), "qr.png")
    }

    fun getMediaDir(): File {
        val dir = File(context.cacheDir, "media")
        return dir.ensureDirectory()
    }

    fun getVideosDir(): File {
        val dir = File(context.cacheDir, "videos")
        return dir.ensureDirectory()
    }

    fun createTempFile(): File {
        return File.createTempFile("tmp_", "", context.cacheDir)
    }

    fun clearChatRoom(roomId: Long) {
        // getChatRoomDir creates the directory before it is deleted. The method returns before the
        // deletion finishes.
        deleteRecursively(getChatRoomDir(roomId))
    }

    fun clearPictures() {
        deleteRecursively(getPicturesDir())
    }

    fun clearVideos() {
        deleteRecursively(getVideosDir())
    }

    fun deleteRecursively(file: File) {
        // The returned Disposable is not kept, so the deletion cannot be cancelled once started.
        Single.fromCallable(DeleteRecursiveTask(file))
            .subscribeOn(Schedulers.io())
            .subscribe(Consumer<Boolean> { logd { "Deleted file recursively: ${file.absolutePath}" } }, DeleteErrorIgnorer)
            .ignoreResult()
    }

    private fun File.ensureDirectory(): File {
        // A regular file at this path would block mkdirs, so it is deleted first.
        if (this.isFile()) {
            logd { "file with same name exists, deleting: ${this.absolutePath}" }
            this.delete()
        }
        if (!this.exists()) {
            logd { "directory doesn't exist, creating: ${this.absolutePath}" }
            this.mkdirs()
        }
        return this
    }
}

// Debug log tagged after the receiver, written only when the log level is at least 2.
private inline fun Any.logd(message: () -> String) {
    if (LogConfig.level >= 2) {
        val tag = LogConfig.tag + "." + LogConfig.tagFor(this)
        Log.d(tag, Thread.currentThread().name + " " + message())
    }
}
