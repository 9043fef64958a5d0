/*
 * Helpers for YouTube links. They convert between short links, m.youtube.com watch URLs and video
 * ids, and add or strip the title-and-link tag appended to a text. Network work comes as two
 * Singles: item metadata from ExternalApi using the configured Google API key, and a playable
 * stream URL from YouTubeExtractor. The string helpers depend only on their arguments, and only
 * the fetch and thumbnail methods reach the injected collaborators.
 */
package com.zalvaza.himabu.youtube

import android.annotation.SuppressLint
import android.content.Context
import android.util.SparseArray
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.api.ExternalApi
import com.zalvaza.himabu.api.interceptor.OutsideHostInterceptor
import com.zalvaza.himabu.api.response.YoutubeResponse
import com.zalvaza.himabu.model.YoutubeItem
import com.zalvaza.himabu.util.JsonParser
import at.huber.youtubeExtractor.VideoMeta
import at.huber.youtubeExtractor.YouTubeExtractor
import at.huber.youtubeExtractor.YtFile
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.io.IOException

class YoutubeRepository(
    private val context: Context,
    private val externalApi: ExternalApi,
    private val config: HimabuConfig) {

    fun extractIdFromShortUrl(url: String): String {
        return url.replace("https://youtu.be/", "")
    }

    /**
     * Everything after the prefix is kept, so any further query parameters stay in the result. Any
     * other URL returns null.
     */
    fun extractIdFromWatchUrl(url: String): String? {
        return if (url.contains("https://m.youtube.com/watch?v=")) {
            url.replace("https://m.youtube.com/watch?v=", "")
        } else null
    }

    /**
     * Returns all text after the first marker. For a tag written by appendVideoTag, that is the
     * title, a newline and the short link.
     */
    fun parseAppendedVideoId(text: String): String? {
        return if (text.contains("|| + ")) {
            text.substring(text.indexOf("|| + "), text.length)
                .replace("|| + ", "")
        } else null
    }

    /**
     * Null text is treated as empty and gives null. Among the lines from JsonParser.splitLines,
     * the last one containing a short link wins.
     */
    fun findLastShortLink(text: String?): String? {
        return JsonParser.splitLines(text ?: "").lastOrNull { it.contains("https://youtu.be/") }
    }

    fun isShortLink(url: String): Boolean = url.contains("https://youtu.be/")

    /**
     * True for a short link or an m.youtube.com watch URL, the two forms the extractors read.
     */
    fun isYoutubeUrl(url: String): Boolean = isShortLink(url) || extractIdFromWatchUrl(url) != null

    /**
     * The watch URL form is tried first; anything else is read as a short link.
     */
    fun extractVideoId(url: String): String = extractIdFromWatchUrl(url) ?: extractIdFromShortUrl(url)

    fun toShortLink(videoId: String): String {
        return "https://youtu.be/" + videoId
    }

    fun fetchYoutubeItem(videoId: String): Single<YoutubeItem> {
        // Shorter ids fail the Single at once, before any request is made.
        val minIdLength = 11
        return if (videoId.length < minIdLength) {
            Single.error(IllegalArgumentException("incorrect videoId length"))
        } else {
            // The request runs on the io scheduler and results arrive on the main thread, so
            // ItemMapper also runs there. firstOrError turns a stream that ends without an item
            // into an error.
            externalApi
                .getYoutubeItem(videoId, config.googleApiKey)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .firstOrError()
                .map(ItemMapper)
        }
    }

    @SuppressLint("StaticFieldLeak")
    fun fetchStreamUrl(videoId: String, shouldDownloadHighQuality: Boolean = false): Single<String> {
        // Each subscription starts a new extraction. The extractor reports back through
        // onExtractionComplete, which ends the emitter with either a URL or an error.
        return Single.create { emitter ->
            object : YouTubeExtractor(context) {
                // Prefer format 22 when high quality is requested, falling back to format 18
                override fun onExtractionComplete(array: SparseArray<YtFile>?, meta: VideoMeta?) {
                    val lq_url = if (shouldDownloadHighQuality) array?.get(22)?.url ?: array?.get(18)?.url
                    else array?.get(18)?.url
                    // A null array or a missing format entry ends the Single with an IOException.
                    if (lq_url != null) emitter.onSuccess(lq_url)
                    else emitter.onError(IOException("Youtube video data not found"))
                }
            }.execute("https://m.youtube.com/watch?v=$videoId")
        }
    }

    /**
     * isDefault true picks "mqdefault" and false picks "default". The built i.ytimg.com URL is
     * then passed through OutsideHostInterceptor.localUrl.
     */
    fun thumbnailUrl(videoId: String, isDefault: Boolean): String {
        return OutsideHostInterceptor.localUrl("https://i.ytimg.com/vi/" + videoId + "/" +
                (if (isDefault) "mqdefault" else "default") + ".jpg")
    }

    /**
     * Removes only the title line written by appendVideoTag, so the short link on the next line
     * stays in the text. A null title leaves the text untouched.
     */
    fun removeVideoTag(text: String, videoTitle: String?): String {
        return if (videoTitle != null) {
            text.replace("\n|| + $videoTitle", "")
        } else {
            text
        }
    }

    /**
     * The tag is a newline, "|| + " and the title, then a newline and the short link. Without a
     * title, only the link line is appended.
     */
    fun appendVideoTag(text: String, videoTitle: String?, videoId: String): String {
        return if (videoTitle != null) {
            "$text\n|| + $videoTitle\n${toShortLink(videoId = videoId)}"
        } else {
            "$text\n${toShortLink(videoId = videoId)}"
        }
    }

    /**
     * An empty items list becomes an IllegalArgumentException, which map delivers as the Single's
     * error.
     */
    private object ItemMapper : Function<YoutubeResponse, YoutubeItem> {
        override fun apply(it: YoutubeResponse): YoutubeItem {
            return it.items.firstOrNull() ?: throw IllegalArgumentException("result is null")
        }
    }

}
