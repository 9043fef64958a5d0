/*
 * Plays a picked video with ExoPlayer, lets the user pick a start and end on a four-thumb
 * MultiSlider, and returns the trimmed file path to the caller. Control starts in onCreate, which
 * calls setupPlayer; the first STATE_READY event, once the duration is known, builds the slider,
 * the thumbnail strip and the play and finish buttons. The presenter holds the selected start and
 * end and calls back through the TrimView methods here, such as play, pause, seekTo, showProgress,
 * addThumbnail and showOutput. While the video plays, a ValueAnimator ticks on each frame to move
 * the progress marker and to rewind when the trim end is reached. Callers launch it through
 * Launcher.start and read the result with parseResultPath.
 */
package com.zalvaza.himabu.video.trim

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity
import io.apptik.widget.MultiSlider
import jp.bralevio.android.utils.view.*
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import kotlinx.android.synthetic.main.activity_video_trim.*
import org.koin.android.ext.android.get

class VideoTrimActivity : BaseActivity(), TrimView {

    /**
     * Each extra is read lazily on first access, so start() must have written these keys to the
     * launching intent.
     */
    val inputVideoUri: Uri by lazyNone { intent.getParcelableExtra<Uri>(KEY_INPUT_FILE_PATH) }
    override val outputDir: String by lazyNone { intent.getStringExtra(KEY_OUTPUT_FILE_PATH) }
    override val minDuration: Int by lazyNone { intent.getIntExtra(KEY_MIN_DURATION_MILLIS, DEFAULT_MIN_DURATION_MILLIS) }
    override val maxDuration: Int by lazyNone { intent.getIntExtra(KEY_MAX_DURATION_MILLIS, DEFAULT_MAX_DURATION_MILLIS) }
    /**
     * start() writes an empty string when no watermark was given, so isNotEmpty() in setupPlayer
     * tells whether one exists.
     */
    override val watermarkPath: String by lazyNone { intent.getStringExtra(KEY_WATERMARK_FILE_PATH) }
    private val shouldCompress by lazyNone { intent.getBooleanExtra(KEY_SHOULD_COMPRESS, false) }

    private val messageDialog = LoadingDialog(this, true)

    /**
     * Built lazily with this activity as its view and two dependencies resolved by Koin from their
     * expected types.
     */
    private val presenter: TrimPresenter by lazyNone {
        TrimPresenterImpl(this, get(), get())
    }
    /**
     * Created on first use in setupPlayer and released in onDestroy.
     */
    private val player: SimpleExoPlayer by lazyNone { ExoPlayerFactory.newSimpleInstance(this) }

    private lateinit var videoFrameAdapter: BindingAdapter
    private var progressAnimator: ValueAnimator? = null
    /**
     * STATE_READY fires again after every seek and rebuffer, so this flag makes the one-time setup
     * run only on the first one.
     */
    private var playerReady = false

    private fun setupPlayer() {
        player.setVideoSurfaceView(videoView)
        player.addListener(object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                when (playbackState) {
                    Player.STATE_READY -> {
                        if (!playerReady) {
                            playerReady = true
                            // The slider and the marker math depend on durationMs, which the
                            // player reports only once it is ready, so this setup cannot move to
                            // onCreate.
                            setupRangeSlider(durationMs)
                            setupFrameStrip()
                            updateRange()
                            updatePlayButton(false)
                            buttonControl.setOnClickAction { presenter.togglePlayback() }
                            buttonFinish.setOnThrottledClickListener {
                                presenter.onConfirm(shouldCompress, watermarkPath.isNotEmpty())
                            }
                            // Places playback and the marker at the initial trim start, paused.
                            seekTo(presenter.start)
                        }
                    }
                    // On reaching the end of the media, rewind to the trim start; seekTo also
                    // pauses.
                    Player.STATE_ENDED -> seekTo(presenter.start)
                }
            }
        })
        player.addVideoListener(object : VideoListener {
            override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
                applyVideoAspect(width, height)
            }
        })
        // prepare loads asynchronously, so the listeners above must be added first or the first
        // STATE_READY could be missed.
        player.prepare(ProgressiveMediaSource.Factory(DefaultDataSourceFactory(this, Util.getUserAgent(this, packageName)))
                .createMediaSource(inputVideoUri))
        // Wired before the player is ready so the user can back out while the video is still
        // loading.
        buttonCancel.setOnClickAction { presenter.clearResult() }
    }

    private fun setupFrameStrip() {
        val frameCount = presenter.frameCount
        // Splits the strip width evenly, e.g. 1048 px over 10 frames gives 104 px each; toInt
        // truncates, so the strip can end a few pixels short.
        val frameWidth = (trimLayoutWidth / frameCount).toInt()
        videoFrameAdapter = BindingAdapter { TrimFrameHolder(frameWidth) }
        recyclerVideoFrames.apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = videoFrameAdapter
        }
        // Called after the adapter is assigned, because addThumbnail appends to the lateinit
        // videoFrameAdapter.
        presenter.loadThumbnails()
    }

    private fun checkPlaybackPosition() {
        // Reaching the selected end seeks back to the start, and seekTo pauses, so playback
        // stays inside the trim range.
        if (currentPosition >= presenter.end) {
            seekTo(presenter.start)
        } else {
            updateProgressMarker()
        }
    }

    private fun startProgressAnimation() {
        // Cancels any running animator first so two of them never drive the marker at once.
        stopProgressAnimation()
        val startPosition = currentPosition
        val endPosition = durationMs
        // Runs from the current position to the full duration over exactly the remaining
        // milliseconds, e.g. 4000 of 20000 gives a 16000 ms animation. The animated value itself
        // is unused: each tick reads the player position again.
        progressAnimator = ValueAnimator.ofInt(startPosition, endPosition).apply {
            duration = endPosition.toLong() - startPosition
            interpolator = LinearInterpolator()
            addUpdateListener { checkPlaybackPosition() }
            start()
        }
    }

    /**
     * The animator is cancelled but the field is not cleared; the next startProgressAnimation
     * replaces it.
     */
    private fun stopProgressAnimation() {
        viewProgress.clearAnimation()
        progressAnimator?.also { animator ->
            animator.cancel()
        }
    }

    private val currentPosition
        get() = player.currentPosition.toInt()

    private fun updateProgressMarker() {
        val layoutParams = viewProgress.layoutParams as ViewGroup.MarginLayoutParams
        // Maps milliseconds to pixels in float math, e.g. 1000 px over 20000 ms is 0.05 px/ms, so
        // position 4000 gives a 200 px margin.
        layoutParams.marginStart = (currentPosition * (trimLayoutWidth / durationMs)).toInt()
        viewProgress.layoutParams = layoutParams
    }

    /**
     * Sets RESULT_OK only for a non-null path; otherwise the activity finishes with whatever
     * result was already set.
     */
    private fun setResultPath(videoPath: String?) {
        if (videoPath != null) {
            setResult(Activity.RESULT_OK, Intent().putExtra(KEY_RESULT_FILE_PATH, videoPath))
        }
    }

    /**
     * Slider values are in milliseconds, from 0 to the video duration, and every thumb move is
     * passed to the presenter with its thumb index.
     */
    private fun setupRangeSlider(durationMs: Int) {
        (rangeBar as MultiSlider).apply {
            setMin(0)
            setMax(durationMs)

            setTrackDrawable(null)
            setOnThumbValueChangeListener { _, _, thumbIndex, value -> presenter.onRangeChanged(thumbIndex, value) }
            // Thumbs 0 and 3 are set up as the outer bounds, 1 and 2 carry the visible trim handles
            getThumb(0).apply {
                setInvisibleThumb(true)
                setRange(null)
                setValue(presenter.start)
            }
            getThumb(3).apply {
                setInvisibleThumb(true)
                setRange(getTintedDrawable(R.drawable.video_trim_range))
                setValue(durationMs)
            }
            getThumb(1).apply {
                setThumb(getTintedDrawable(R.drawable.video_trim_thumb))
                setThumbOffset(resources.getDimensionPixelSize(R.dimen.video_edit_trim_thumb_width) / 2)
                setRange(getTintedDrawable(R.drawable.video_trim_range))
                setValue(presenter.start)
            }
            getThumb(2).apply {
                setThumb(getTintedDrawable(R.drawable.video_trim_thumb))
                setThumbOffset(resources.getDimensionPixelSize(R.dimen.video_edit_trim_thumb_width) / 2)
                setRange(null)
                // The end handle starts clamped to maxDuration, e.g. 15000 for a 20000 ms video
                // with the default limit.
                setValue(durationMs.coerceAtMost(maxDuration))
            }
        }
    }

    override fun updateRange() {
        // Shows the selection in seconds with one decimal, e.g. 12500 ms becomes "12.5".
        textTrimDuration.text = resources.getString(R.string.video_edit_trim_duration, String.format("%.1f", presenter.selectedDuration.toFloat() / 1000))
    }

    override fun onTrimComplete() {
        messageDialog.dismissDialog()
    }

    /**
     * Reports the requested play state, so this is true even while the player is buffering.
     */
    override fun isPlaying() = player.playWhenReady

    override fun play() {
        val position = currentPosition
        val start = presenter.start
        // Rewinds when the position is outside the selection, e.g. start 2000, end 9000, position
        // 9500 seeks to 2000. seekTo pauses, but the next line resumes.
        if (position <= start || position >= presenter.end) seekTo(start)
        player.setPlayWhenReady(true)
        updatePlayButton(true)
        startProgressAnimation()
    }

    override fun pause() {
        player.setPlayWhenReady(false)
        updatePlayButton(false)
        stopProgressAnimation()
    }

    /**
     * Queries the content resolver on every access for the DATA column of the input URI. It yields
     * null when the query returns no cursor or no row, and throws if the column is missing.
     */
    override val inputPath: String? get() {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        return contentResolver.query(inputVideoUri, projection, null, null, null)?.use {
            val columnIndex = it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            if (it.moveToFirst()) it.getString(columnIndex) else null
        }
    }

    /**
     * Each access builds a new retriever bound to the input URI, and nothing here releases it.
     */
    override val retriever: MediaMetadataRetriever get() {
        return MediaMetadataRetriever().apply {
            setDataSource(this@VideoTrimActivity, inputVideoUri)
        }
    }

    /**
     * Read live from the player, so the value means something only after the first STATE_READY.
     */
    override val durationMs: Int
        get() = player.duration.toInt()

    override fun showError(message: String) {
        AlertDialog.Builder(this).apply {
            setMessage(message)
            setPositiveButton(R.string.common_got_it, null)
            show()
        }
    }

    override fun showOutput(videoPath: String?) {
        setResultPath(videoPath)
        finish()
    }

    /**
     * Pausing first stops playback and the animator, so every seek leaves the player paused, and
     * the marker is then moved directly.
     */
    override fun seekTo(time: Int) {
        pause()
        player.seekTo(time.toLong())
        updateProgressMarker()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_trim)
        setupPlayer()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the decoder and surface resources held by the lazily created player.
        player.release()
    }

    override fun onPause() {
        super.onPause()
        // Stops playback and the animator whenever the activity leaves the foreground.
        pause()
    }

    private fun updatePlayButton(playing: Boolean) {
        buttonControl.setImageDrawable(getTintedDrawable(
                if (playing) R.drawable.ic_video_pause
                else R.drawable.ic_video_play, R.color.ic_1_on_dark))
    }

    override fun showProgress(message: String) {
        messageDialog.apply {
            this.message = message
            showDialog()
        }
    }

    override fun addThumbnail(bitmap: Bitmap) {
        // Reassigns the adapter items with the new bitmap appended, so frames appear in arrival
        // order.
        videoFrameAdapter.items = videoFrameAdapter.items + bitmap
    }

    /**
     * Fits the video to the container. A portrait 1080x1920 video (ratio about 1.78) in a 1000x800
     * container gets 450x800. A landscape 1920x1080 video (ratio 0.5625) gets 1000x562. A square
     * video takes the landscape branch.
     */
    private fun applyVideoAspect(width: Int, height: Int) {
        val layoutParams = videoView.layoutParams
        val ratio = height.toFloat() / width
        val containerWidth = layoutVideo.width
        val containerHeight = layoutVideo.height
        if (height > width) {
            layoutParams.width = (containerHeight / ratio).toInt()
            layoutParams.height = containerHeight
        } else {
            layoutParams.width = containerWidth
            layoutParams.height = (containerWidth * ratio).toInt()
        }
        videoView.layoutParams = layoutParams
    }

    private val trimLayoutWidth: Float
        get() = screenSize.x - resources.getDimensionPixelSize(R.dimen.video_edit_trim_layout_padding) * 2f

    companion object Launcher {

        /**
         * A null watermark is stored as an empty string, so watermarkPath can be read without a
         * null check.
         */
        fun start(activity: Activity, inputVideoUri: Uri, outputVideoPath: String, minDurationMillis: Int, maxDurationMillis: Int, shouldCompress: Boolean, watermarkFilePath: String?) {
            activity.startActivityForResult(Intent(activity, VideoTrimActivity::class.java)
                    .putExtra(KEY_INPUT_FILE_PATH, inputVideoUri)
                    .putExtra(KEY_OUTPUT_FILE_PATH, outputVideoPath)
                    .putExtra(KEY_WATERMARK_FILE_PATH, watermarkFilePath ?: "")
                    .putExtra(KEY_MIN_DURATION_MILLIS, minDurationMillis)
                    .putExtra(KEY_MAX_DURATION_MILLIS, maxDurationMillis)
                    .putExtra(KEY_SHOULD_COMPRESS, shouldCompress),
                    REQUEST_CODE_TRIM)
        }

        /**
         * Returns null when the trim ended without a result path.
         */
        fun parseResultPath(data: Intent): String? = data.getStringExtra(KEY_RESULT_FILE_PATH)

        private const val REQUEST_CODE_TRIM = 78
        private const val KEY_INPUT_FILE_PATH = "input_video_uri"
        private const val KEY_OUTPUT_FILE_PATH = "output_video_path"
        private const val KEY_WATERMARK_FILE_PATH = "watermark_file_path"
        private const val KEY_RESULT_FILE_PATH = "result_video_file_path"
        private const val KEY_MIN_DURATION_MILLIS = "min_duration_millis"
        private const val KEY_MAX_DURATION_MILLIS = "max_duration_millis"
        private const val KEY_SHOULD_COMPRESS = "should_compress"
        /**
         * Used only when the launching intent lacks the min or max duration extras; start() always
         * writes both.
         */
        private const val DEFAULT_MIN_DURATION_MILLIS = 3000
        private const val DEFAULT_MAX_DURATION_MILLIS = 15000
    }
}
