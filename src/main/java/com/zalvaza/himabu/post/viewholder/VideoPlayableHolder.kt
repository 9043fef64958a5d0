/*
 * Base class for post views that play one progressive video through a lazily created ExoPlayer.
 * When a focus stream is given, each emitted post id either calls the subclass's play() or pauses,
 * and any focus change reported by the EditorState also pauses. Subclasses bind a post with
 * setPost, wire controls with bindControls and start playback with playVideo. The player listener
 * then saves or clears the resume position and redraws controls through updateViews. ON_STOP
 * releases the player and ON_DESTROY disposes subscriptions, so the holder must be a registered
 * lifecycle observer.
 */
package com.zalvaza.himabu.post.viewholder

import android.content.Context
import android.net.Uri
import android.view.Surface
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.util.isEnabled
import com.zalvaza.himabu.video.EditorState
import io.reactivex.Observable
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction
import kotlinx.android.extensions.LayoutContainer

abstract class VideoPlayableHolder(
  private val context: Context,
  private val videoPlayback: EditorState,
  private val videoDataSourceFactory: DataSource.Factory,
  focusSource: Observable<Long>?
) : LayoutContainer, LifecycleObserver {

  /**
   * Null until ensurePlayer runs and again after releasePlayer, so every use goes through a safe
   * call.
   */
  private var player: SimpleExoPlayer? = null
  private var post: Post? = null
  private val disposables = io.reactivex.disposables.CompositeDisposable()
  private val muteIcon =
    getTintedDrawable(context, R.drawable.ic_speaker_mute, R.color.ic_1_on_dark)
  private val unmuteIcon =
    getTintedDrawable(context, R.drawable.ic_speaker, R.color.ic_1_on_dark)
  /**
   * When false, no subscriptions are made and bindControls wires no click actions.
   */
  private val hasFocusSource = focusSource != null

  /**
   * URL the player was last prepared with; playVideo skips preparing and seeking when it matches.
   */
  private var currentVideoUrl = ""
  /**
   * One instance is registered under both interfaces, so releasePlayer removes exactly what
   * ensurePlayer added.
   */
  private val playerListener = PlayerEventListener()

  private inner class PlayerEventListener :
    Player.EventListener,
    AnalyticsListener {

    // Stores the position when playback is paused and clears it once the video has ended.
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
      // Events with no bound post are ignored, including the view refresh.
      val postId = post?.id ?: return
      val playing = playbackState == Player.STATE_READY && !playWhenReady
      val ended = playbackState == Player.STATE_ENDED

      if (playing) {
        videoPlayback.putTimestamp(postId, player?.currentPosition ?: 0L)
      } else if (ended) {
        videoPlayback.removeTimestamp(postId)
      }
      updateViews()
    }

    // updateViews never hides the cover, so this is the only place in this class that does.
    override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime?, surface: Surface?) {
      coverView.visibility = View.GONE
    }
  }

  init {
    if (hasFocusSource) {
      disposables.add(
        focusSource!!
          .subscribe(::onFocusedPostIdChanged)
      )

      disposables.add(
        videoPlayback.observeFocusChanges()
          .subscribe {
            pausePlayer()
          }
      )
    }
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
  fun detach() {
    releasePlayer()
    onDetached()
  }

  /**
   * Subscriptions survive ON_STOP, so focus changes still reach a stopped holder until this runs.
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  fun destroy() {
    disposables.dispose()
  }

  protected fun bindControls() {
    if (hasFocusSource) {
      volumeIcon.setOnClickAction { toggleMute() }
      fullScreenButton.setOnClickAction { goFullScreen() }
    }
  }

  /**
   * Controls show only when playWhenReady is set and the state is STATE_READY. While buffering,
   * the cover and progress stay visible and playerView stays INVISIBLE, keeping its layout space.
   */
  protected fun updateViews() {
    val playerReady = player?.playWhenReady == true
    val ready = playerReady && player?.playbackState == Player.STATE_READY

    val playerEnabled = player?.isEnabled == true

    if (!ready) {
      coverView.visibility = View.VISIBLE
    }
    playerView.visibility = if (ready) View.VISIBLE else View.INVISIBLE

    volumeIcon.visibility = if (ready) View.VISIBLE else View.GONE
    volumeIcon.setImageDrawable(if (playerEnabled) muteIcon else unmuteIcon)
    progressView.visibility = if (ready) View.GONE else View.VISIBLE

    onPlaybackChanged()
  }

  protected open fun onPlaybackChanged() {
  }

  protected abstract fun goFullScreen()

  protected abstract fun play()

  abstract val container: android.view.ViewGroup

  override val containerView: View get() = container

  protected abstract val playerView: PlayerView

  protected abstract val coverView: View

  protected abstract val volumeIcon: ImageView

  protected abstract val progressView: View

  protected abstract val fullScreenButton: View

  protected fun getPost(): Post? {
    return post
  }

  protected fun setPost(post: Post?) {
    this.post = post
  }

  /**
   * Plays only if a post is bound, its id matches and canPlay() is true. For example, post 7 with
   * focus 7 calls play(), while focus 8 pauses.
   */
  private fun onFocusedPostIdChanged(focusedPostId: Long) {
    val post = this.post

    when {
      post == null || focusedPostId != post.id ||
          !videoPlayback.canPlay() -> pausePlayer()
      else -> play()
    }
  }

  /**
   * A repeat call with the same URL keeps the preparation and position, and only re-applies the
   * enabled flag and resumes.
   */
  protected fun playVideo(videoUrl: String) {
    val player = ensurePlayer()
    if (currentVideoUrl != videoUrl) {
      currentVideoUrl = videoUrl

      val uri = Uri.parse(videoUrl)
      val videoSource = ProgressiveMediaSource.Factory(videoDataSourceFactory)
        .createMediaSource(uri)
      player.prepare(videoSource)

      // Falls back to 0 when no post is bound or no timestamp comes back.
      val position = post?.id?.let { videoPlayback.getTimestamp(it) } ?: 0L
      player.seekTo(position)
    }

    player.isEnabled = videoPlayback.enabled
    player.playWhenReady = true
  }

  protected open fun onDetached() {
  }

  /**
   * Listeners are detached before release so no further events reach this holder, and playerView
   * is unbound from the released instance.
   */
  private fun releasePlayer() {
    currentVideoUrl = ""
    pausePlayer()

    player?.apply {
      removeListener(playerListener as Player.EventListener)
      removeAnalyticsListener(playerListener as AnalyticsListener)
      release()
    }
    playerView.player = null
    player = null
  }

  private fun pausePlayer() {
    player?.playWhenReady = false
  }

  /**
   * Later calls return the same instance until releasePlayer clears it.
   */
  private fun ensurePlayer(): SimpleExoPlayer {
    var player = player
    if (player == null) {
      player = ExoPlayerFactory.newSimpleInstance(context)!!
      player.apply {
        addListener(playerListener as Player.EventListener)
        addAnalyticsListener(playerListener as AnalyticsListener)
        videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
      }
      playerView.player = player
      this.player = player
    }
    return player
  }

  /**
   * The flag lives in the shared EditorState, so it carries over to the next player that playVideo
   * creates.
   */
  private fun toggleMute() {
    videoPlayback.enabled = !videoPlayback.enabled
    player?.isEnabled = videoPlayback.enabled
    updateViews()
  }
}
