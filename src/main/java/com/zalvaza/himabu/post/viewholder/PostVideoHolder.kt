/*
 * Shows a post's uploaded video inside a timeline item, building on VideoPlayableHolder for
 * playback and supplying it with this layout's player, mute, play, overlay and thumbnail views.
 * bind stores the post, loads the thumbnail of the post's last video and refreshes the views. play
 * and goFullScreen read that same last video, so the post must be bound first. While that video is
 * not yet completed, an uploading placeholder covers the item and goFullScreen does nothing.
 */
package com.zalvaza.himabu.post.viewholder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.ui.PlayerView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.model.Video
import com.zalvaza.himabu.navigation.Navigator
import com.zalvaza.himabu.util.loadImageFromUrl
import com.zalvaza.himabu.video.EditorState
import io.reactivex.Observable

class PostVideoHolder(
    context: Context,
    private val navigator: Navigator,
    videoPlayback: EditorState,
    videoDataSourceFactory: DataSource.Factory,
    focusedPostIds: Observable<Long>?
) : VideoPlayableHolder(context, videoPlayback, videoDataSourceFactory, focusedPostIds) {

    /**
     * Added over the video layout once in init; afterwards only its visibility changes, in
     * onPlaybackChanged.
     */
    private val placeholder: EmptyStateHolder = EmptyStateHolder(context)

    override val container: ViewGroup =
        View.inflate(context, R.layout.item_post_video, null) as ViewGroup

    private val muteImage: ImageView = container.findViewById(ViewIdResources.imageMute)
    private val playImage: ImageView = container.findViewById(ViewIdResources.imagePlay)
    private val thumbnailImage: ImageView = container.findViewById(ViewIdResources.imageThumbnail)
    override val playerView: PlayerView = container.findViewById(ViewIdResources.playerView)
    private val playOverlay: View = container.findViewById(ViewIdResources.viewPlay)

    init {
        bindControls()
        // The text and icon are set once here because they never depend on the bound post.
        container.addView(placeholder.containerView)
        placeholder.showEmptyState(
            R.string.post_media_placeholder_video_uploading,
            R.string.post_media_placeholder_video_uploading_message, R.drawable.ic_video_camera
        )
    }

    /**
     * These four overrides map the base class's control slots onto this layout: volume to the mute
     * image, progress to the play image, full screen to the play overlay, and cover to the
     * thumbnail.
     */
    override val volumeIcon: ImageView
        get() = muteImage

    override val progressView: View
        get() = playImage

    override val fullScreenButton: View
        get() = playOverlay

    override val coverView: View
        get() = thumbnailImage

    private fun currentVideo(): Video? {
        // Uses the last entry of the post's videos. It is null when no post is set or the list is
        // null or empty.
        return getPost()?.videos?.lastOrNull()
    }

    fun bind(post: Post) {
        setPost(post)
        val video = currentVideo()
        thumbnailImage.loadImageFromUrl(video?.thumbnailUrl ?: "")
        updateViews()
    }

    override fun goFullScreen() {
        // A non-null currentVideo() implies getPost() is non-null, so the later getPost()!! cannot
        // fail once this check passes.
        if (currentVideo() === null || !currentVideo()!!.completed) {
            return
        }
        val url = currentVideo()!!.videoUrl ?: ""
        navigator.openVideoPlayerByUrl(url, getPost()!!.id)
    }

    // The placeholder stays visible while the video is still being processed.
    override fun onPlaybackChanged() {
        val video = currentVideo()
        // A post with no video hides the placeholder too; only an existing, incomplete video shows
        // it.
        placeholder.containerView.visibility =
            if (video !== null && !video.completed) View.VISIBLE else View.GONE
    }

    override fun play() {
        // A post without a video or URL passes an empty string to playVideo.
        val url = currentVideo()?.videoUrl ?: ""
        playVideo(url)
    }
}
