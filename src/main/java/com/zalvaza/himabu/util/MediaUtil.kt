package com.zalvaza.himabu.util

import android.media.MediaMetadataRetriever
import android.util.Patterns
import io.reactivex.Single

/**
 * Helpers for the media a post carries: links in its text and the length of a picked video.
 */
object MediaUtil {

    /**
     * Every web URL in the text, in the order they appear, e.g. "see https://youtu.be/abc" gives
     * ["https://youtu.be/abc"].
     */
    fun findUrls(text: String): List<String> {
        val matcher = Patterns.WEB_URL.matcher(text)
        val urls = mutableListOf<String>()
        while (matcher.find()) {
            urls.add(matcher.group())
        }
        return urls
    }

    /**
     * Reads the duration of a local video file in milliseconds when subscribed; fails when the
     * file holds no readable duration.
     */
    fun getVideoDuration(filePath: String): Single<Long> {
        return Single.fromCallable {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(filePath)
                val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                duration?.toLongOrNull() ?: throw IllegalArgumentException("no duration: $filePath")
            } finally {
                retriever.release()
            }
        }
    }
}
