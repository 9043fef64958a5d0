package com.zalvaza.himabu

import app.media.NetworkUtils
import java.io.File
import java.io.FileOutputStream

object DownloadToFileFunction : (String, File) -> g.d.b {
    override fun invoke(url: String, file: File): g.d.b {
        // FileOutputStream creates or truncates the file before the download starts.
        return NetworkUtils.download(url, FileOutputStream(file))
    }
}
