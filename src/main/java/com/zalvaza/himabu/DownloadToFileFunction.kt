/*
 * Turns a URL and a target file into a Completable download; the file's output stream is opened as
 * soon as this is invoked.
 */
package com.zalvaza.himabu

import app.media.NetworkUtils
import java.io.File
import java.io.FileOutputStream

object DownloadToFileFunction : (String, File) -> io.reactivex.Completable {
    override fun invoke(url: String, file: File): io.reactivex.Completable {
        return NetworkUtils.downloadUrl2(url, FileOutputStream(file))
    }
}
