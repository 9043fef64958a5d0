/*
 * Plays a single video full screen with ExoPlayer, from either a direct URL or a YouTube video id
 * whose stream URL is fetched first. Intents carry a parcelable Args; handleIntent checks it,
 * applyArgs reloads only when it differs, and loadVideo hands a URL to playUrl, which builds one
 * shared player through ensurePlayer. A player listener stores the paused position per post id in
 * the injected EditorState, and playUrl seeks back to it whenever it prepares a new URL. The
 * overlay buttons follow the controller's visibility and are hidden while in picture-in-picture.
 */
package com.zalvaza.himabu.video

import android.annotation.TargetApi
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.Rational
import android.view.View
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.util.getArgs as args
import com.zalvaza.himabu.util.putArgs as args
import com.zalvaza.himabu.util.putArgs as setSerializableArgs
import com.zalvaza.himabu.youtube.YoutubeRepository
import jp.bralevio.android.utils.view.setLeftIcon
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction
import jp.bralevio.android.utils.view.lazyNone as unsafeLazy
import kotlinx.android.synthetic.main.activity_video_player.*
import org.koin.android.ext.android.inject

class VideoPlayerActivity: BaseActivity() {
  /**
   * Each factory fills exactly one source field of Args, so the resulting Args has hasSource true
   * unless the given string is empty.
   */
  companion object IntentFactory {
    fun newIntentForUrl(context: Context, videoUrl: String, postId: Long): Intent {
      return Intent(context, VideoPlayerActivity::class.java)
        .setSerializableArgs(
          Args(
            postId = postId,
            videoUrl = videoUrl
          )
        )
    }

    fun newIntentForVideoId(context: Context, videoId: String, postId: Long): Intent {
      return Intent(context, VideoPlayerActivity::class.java)
        .setSerializableArgs(
          Args(
            postId = postId,
            youtubeVideoId = videoId
          )
        )
    }
  }

  private val videoDataSourceFactory by inject<DataSource.Factory>()
  /**
   * Shared playback state keyed by post id: it holds resume positions and a paused flag that this
   * activity keeps true for its lifetime.
   */
  private val videoPlayback by inject<EditorState>()
  private val youtube by inject<YoutubeRepository>()

  override fun shouldForcePortrait() = false

  private var player: SimpleExoPlayer? = null
  /**
   * URL last prepared into the player; playUrl compares against it to skip preparing the same
   * media again.
   */
  private var currentUrl: String = ""
  /**
   * Starts as the all-default Args, whose hasSource is false, so the first valid intent always
   * differs and triggers loadVideo.
   */
  private var args = Args()

  /**
   * True only on API level O or later when the device also reports the picture-in-picture feature;
   * it gates the shrink button here and in updateControls.
   */
  private val isPictureInPictureModeSupported by unsafeLazy {
    SDK_INT >= Build.VERSION_CODES.O &&
      packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
  }

  private data class Args(
    val postId: Long = 0L,
    val youtubeVideoId: String = "",
    val videoUrl: String = ""
  ): Parcelable {
    /**
     * Declared in the class body, so these derived flags are not part of the data-class equals;
     * applyArgs compares only the three constructor fields.
     */
    val isYoutube = youtubeVideoId.isNotEmpty()
    val hasSource = isYoutube || videoUrl.isNotEmpty()

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
      dest.writeLong(postId)
      dest.writeString(youtubeVideoId)
      dest.writeString(videoUrl)
    }

    companion object {
      @JvmField
      val CREATOR = object : Parcelable.Creator<Args> {
        // Reads the fields in the same order writeToParcel writes them: post id, YouTube id, then
        // URL.
        override fun createFromParcel(source: Parcel): Args {
          return Args(
            source.readLong(),
            source.readString()!!,
            source.readString()!!
          )
        }

        override fun newArray(size: Int): Array<Args?> = arrayOfNulls(size)
      }
    }
  }

  private val playerListener = object: Player.EventListener {
    // Example: pausing at 42000 ms for post 7 stores 42000 under 7, while reaching the end clears
    // the entry for 7.
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
      // 3: ready, 4: ended
      val isPaused = playbackState == 3 && !playWhenReady
      val isReplay = playbackState == 4
      when {
        isPaused -> videoPlayback.putTimestamp(args.postId, player?.currentPosition ?: 0)
        isReplay -> videoPlayback.removeTimestamp(args.postId)
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_video_player)

    buttonShrink.visibility =
      if (isPictureInPictureModeSupported) View.VISIBLE else View.GONE

    buttonShrink.setOnClickAction {
      goPictureInPictureMode()
    }

    buttonClose.setOnClickAction {
      finish()
    }

    buttonYoutube.apply {
      // args still holds its defaults here, so this starts hidden; updateControls, reached through
      // handleIntent and applyArgs, sets the final state.
      visibility = if (!args.isYoutube) View.GONE else View.VISIBLE
      setLeftIcon(R.drawable.ic_youtube_round, R.color.ic_1_on_dark)

      setOnClickAction {
        goYoutube()
      }
    }

    videoPlayerView.setControllerVisibilityListener(object: PlayerControlView.VisibilityListener {
      override fun onVisibilityChange(visibility: Int) {
        updateControls()
      }
    })

    // Marked paused for as long as this activity lives; onDestroy resets it to false.
    videoPlayback.paused = true

    handleIntent(intent)
  }

  private fun goYoutube() {
    val videoUrl = "https://m.youtube.com/watch?v=${args.youtubeVideoId}"
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl))
    startActivity(intent)
  }

  override fun onDestroy() {
    player?.let {
      // The listener is detached before release so no further state callbacks reach playerListener
      // and write a timestamp.
      it.removeListener(playerListener)
      it.playWhenReady = false
      it.release()
    }

    // The resume position lives only as long as this activity, so closing the player forgets it.
    videoPlayback.removeTimestamp(args.postId)
    videoPlayback.paused = false

    super.onDestroy()
  }

  private fun ensurePlayer(): SimpleExoPlayer {
    // Reuses the existing player, so later URLs are prepared into the same instance.
    player?.let {
      return it
    }

    val player = ExoPlayerFactory.newSimpleInstance(this)
    player.addListener(playerListener)
    videoPlayerView.player = player

    // 1: repeat the current item
    player.repeatMode = 1
    this.player = player
    return player
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    handleIntent(intent)
  }

  private fun handleIntent(intent: Intent?) {
    val newArgs = intent?.args<Args>()
    // Missing args, or args with neither a YouTube id nor a URL, close the activity; this also
    // applies to intents arriving through onNewIntent.
    if (newArgs != null && newArgs.hasSource) {
      applyArgs(newArgs)
    } else {
      finish()
    }
  }

  private fun applyArgs(newArgs: Args) {
    // The same post and sources, for example a repeated intent, only refresh the controls without
    // reloading.
    if (newArgs != args) {
      args = newArgs
      loadVideo()
    }
    updateControls()
  }

  private fun loadVideo() {
    when {
      args.isYoutube -> {
        // A failed fetch is shown; the player stays without media.
        addDisposable(
          youtube.fetchStreamUrl(args.youtubeVideoId, shouldDownloadHighQuality = false)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(::playUrl, { error -> showErrorDialog(error) })
        )
      }

      else -> playUrl(args.videoUrl)
    }
  }

  private fun playUrl(url: String) {
    val postId = args.postId
    val player = ensurePlayer()

    // Preparing a new media source restarts playback, so it is followed by a seek to the saved
    // position for this post id.
    if (currentUrl != url) {
      currentUrl = url
      val uri = Uri.parse(url)
      val mediaSource = ProgressiveMediaSource.Factory(videoDataSourceFactory)
          .createMediaSource(uri)
      player.prepare(mediaSource)
      player.seekTo(videoPlayback.getTimestamp(postId))
    }

    // Set on every call, so a repeated URL just resumes playback.
    player.playWhenReady = true
  }

  private fun updateControls(hideController: Boolean = false) {
    // Read before useController changes, so the buttons follow the controller's visibility at the
    // moment of the call.
    val controllerSettledVisible = videoPlayerView.isControllerVisible
    videoPlayerView.useController = !hideController
    // Example: on entering picture-in-picture hideController is true, so every button goes GONE
    // and the controller is disabled; leaving it calls updateControls() to enable both again.
    val showButtons = !hideController && controllerSettledVisible
    viewButtons.visibility = if (showButtons) View.VISIBLE else View.GONE
    buttonClose.visibility = if (showButtons) View.VISIBLE else View.GONE
    buttonShrink.visibility =
      if (showButtons && isPictureInPictureModeSupported) View.VISIBLE else View.GONE
    buttonYoutube.visibility = if (showButtons && args.isYoutube) View.VISIBLE else View.GONE
  }

  override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode)
    if (!isInPictureInPictureMode) {
      updateControls()
    }
  }

  @TargetApi(Build.VERSION_CODES.O)
  private fun videoAspectRatio(): Rational? {
    // Returns null when no player exists or has no video format yet, leaving the aspect ratio unset.
    val player = player ?: return null
    // Uses the video's pixel size; for example 1920 by 1080 becomes the ratio 1920/1080.
    return player.videoFormat?.let { format ->
      Rational(format.width, format.height)
    }
  }

  @TargetApi(Build.VERSION_CODES.O)
  private fun goPictureInPictureMode() {
    // Returns early when tapThrottle reports a throttled state, dropping repeated taps.
    if (tapThrottle.isThrottled()) {
      return
    }

    // The controls are hidden before entering so they are not drawn in the small window.
    updateControls(hideController = true)

    val pip = PictureInPictureParams.Builder()
    // Without a known video format the builder keeps its default aspect ratio.
    videoAspectRatio()?.let(pip::setAspectRatio)

    enterPictureInPictureMode(pip.build())
  }
}
