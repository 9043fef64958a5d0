/*
 * Shows a YouTube link found in a post's text as a playable timeline item on top of
 * VideoPlayableHolder. bind takes the video id from the last short link in the text, clears the
 * cached stream URL and loads that id's thumbnail. play then asks YoutubeRepository for a stream
 * URL on the io scheduler and passes it to playVideo on the main thread. The single in-flight
 * request is kept in disposable, so a new play() or a detach cancels it.
 */
package com.zalvaza.himabu.post.viewholder

import app.imageloader.drawable.RoundedBackgroundDrawable
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.ui.PlayerView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.navigation.Navigator
import com.zalvaza.himabu.util.loadImageFromUrl
import com.zalvaza.himabu.video.EditorState
import com.zalvaza.himabu.youtube.YoutubeRepository
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class PostYoutubeHolder(
    context: Context,
    private val navigator: Navigator,
    videoPlayback: EditorState,
    videoDataSourceFactory: DataSource.Factory,
    focusedPostIds: Observable<Long>?,
    private val youtubeApi: YoutubeRepository
) : VideoPlayableHolder(context, videoPlayback, videoDataSourceFactory, focusedPostIds) {

    /**
     * Holds the pending stream-URL fetch. At most one stays live, because play() and onDetached()
     * dispose the previous one before replacing or clearing it.
     */
    private var disposable: Disposable? = null
    override val container: ViewGroup =
        View.inflate(context, R.layout.item_post_youtube, null) as ViewGroup

    private val muteImage: ImageView = container.findViewById(ViewIdResources.imageMute)
    private val playImage: ImageView = container.findViewById(ViewIdResources.imagePlay)
    private val thumbnailImage: ImageView = container.findViewById(ViewIdResources.imageThumbnail)
    override val playerView: PlayerView = container.findViewById(ViewIdResources.playerView)
    private val playOverlay: View = container.findViewById(ViewIdResources.viewPlay)

    private var videoId: String = ""
    /**
     * Cached stream URL for videoId: it is empty until a fetch succeeds and is cleared again by
     * every bind.
     */
    private var url: String = ""

    init {
        bindControls()
        // The border never depends on the post, so it is built once here instead of on every bind.
        val border = container.findViewById<View>(ViewIdResources.viewBorder)
        border.setBackground(
            RoundedBackgroundDrawable(
                context.resources,
                com.bralevio.webrtclib.R.color.transparent, R.color.border,
                strokeWidth = 1.0f, cornerRadius = 8.0f
            )
        )
    }

    override val volumeIcon: ImageView
        get() = muteImage

    override val progressView: View
        get() = playImage

    override val fullScreenButton: View
        get() = playOverlay

    override val coverView: View
        get() = thumbnailImage

    fun bind(post: Post) {
        val text = post.text
        // This local url shadows the field; it is used only for the title text below, never for
        // playback.
        val url = youtubeApi.parseAppendedVideoId(text ?: "")
        val lastShortLink = youtubeApi.findLastShortLink(text)
        videoId = youtubeApi.extractIdFromShortUrl(lastShortLink ?: "")
        // Clearing the cache makes the next play() fetch the stream for this post's video rather
        // than reuse the previously bound post's URL.
        this.url = ""
        setPost(post)
        // When parseAppendedVideoId returns null, the title falls back to the literal host name.
        container.findViewById<TextView>(ViewIdResources.textYoutubeTitle).text = url ?: "www.youtube.com"
        val thumbnailUrl = youtubeApi.thumbnailUrl(videoId, true)
        thumbnailImage.loadImageFromUrl(
            thumbnailUrl,
            R.drawable.img_placeholder_youtube
        )
        updateViews()
    }

    override fun goFullScreen() {
        // Depends on bind having run, since getPost() is dereferenced with !!.
        navigator.openVideoPlayerById(videoId, getPost()!!.id)
    }

    override fun onDetached() {
        // Disposing stops a fetch still in flight from calling playVideo after the holder is
        // detached.
        disposable?.dispose()
        disposable = null
    }

    // The playable URL is resolved once and reused afterwards.
    override fun play() {
        if (url == null || url!!.isEmpty()) {
            // Cancels any earlier fetch, so two quick play() calls cannot both start playback.
            disposable?.dispose()
            disposable = youtubeApi.fetchStreamUrl(videoId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ url ->
                    this.url = url
                    // The URL is stored before playing, so later play() calls take the else branch
                    // and skip the network.
                    playVideo(this.url)
                }, ErrorIgnoringConsumer)
        } else {
            playVideo(url)
        }
    }

    /**
     * Receives fetch errors and does nothing with them. A failed fetch leaves url empty, so the
     * next play() fetches again.
     */
    private object ErrorIgnoringConsumer : Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {
        }
    }
}
