/*
 * Operations the trim presenter needs from its screen: duration limits and media length in
 * milliseconds, and file locations. It also supplies a frame retriever that the presenter releases
 * after loading thumbnails, plus playback controls and display of progress, thumbnails, errors and
 * the result.
 */
package com.zalvaza.himabu.video.trim

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import com.zalvaza.himabu.base.ErrorHandler

interface TrimView : ErrorHandler {

    val minDuration: Int

    val maxDuration: Int

    val durationMs: Int

    val inputPath: String?

    val outputDir: String

    val watermarkPath: String

    val retriever: MediaMetadataRetriever

    fun isPlaying(): Boolean

    fun play()

    fun pause()

    fun updateRange()

    fun seekTo(progress: Int)

    fun showProgress(message: String)

    fun showError(message: String)

    fun addThumbnail(bitmap: Bitmap)

    fun onTrimComplete()

    fun showOutput(path: String?)
}
