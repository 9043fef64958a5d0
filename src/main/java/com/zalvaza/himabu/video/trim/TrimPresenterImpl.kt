/*
 * Drives the video trim screen. It tracks the start and end set by the range handles and checks
 * the selected length against the view's limits. It then runs trim, optional compress and optional
 * watermark as one RxJava chain on the io scheduler. Thumbnails come from the view's
 * MediaMetadataRetriever in a separate chain. Both chains hand their Disposable to the view, so
 * the view controls cancellation, and results arrive on the main thread.
 */
package com.zalvaza.himabu.video.trim

import android.media.MediaMetadataRetriever
import app.qr.util.TimeUtils
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.FileManager
import com.zalvaza.himabu.video.FfmpegVideoEditor
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit

class TrimPresenterImpl(private val view: TrimView,
                        private val fileStore: FileManager,
                        private val videoEditor: FfmpegVideoEditor)
    : TrimPresenter {

    /**
     * One thumbnail per whole second, capped at 20: 7500 ms gives 7, 45000 ms gives 20, and under
     * a second gives 0.
     */
    override val frameCount: Int
        get() = toSeconds(view.durationMs).coerceAtMost(20)

    override val selectedDuration: Int
        get() = end - start

    override var start: Int = 0
        private set

    override var end: Int = 0
        private set


    override fun togglePlayback() {
        if (view.isPlaying()) {
            view.pause()
        } else {
            view.play()
        }
    }

    /**
     * Any handle other than 1 or 2 leaves the range unchanged but still seeks and refreshes the
     * view.
     */
    override fun onRangeChanged(handle: Int, value: Int) {
        // 1 = start handle, 2 = end handle
        when (handle) {
            1 -> {
                start = value
            }
            2 -> {
                end = value
            }
        }

        view.seekTo(value)
        view.updateRange()
    }

    override fun onConfirm(compress: Boolean,
                           watermark: Boolean) {
        view.pause()

        // The too-short check runs before the too-long one, and both messages show the limit in
        // whole seconds.
        val error = when {
            selectedDuration < view.minDuration -> view.getString(R.string.video_edit_trim_alert_message_min,
                    toSeconds(view.minDuration))

            selectedDuration > view.maxDuration -> view.getString(R.string.video_edit_trim_alert_message_max,
                    toSeconds(view.maxDuration))

            else -> null
        }

        if (error != null) {
            view.showError(error)
        } else {
            processVideo(start, selectedDuration, compress, watermark)
        }
    }

    override fun loadThumbnails() {
        val frameCount = this.frameCount
        // With 10000 ms and 10 frames the interval is 1000. coerceAtLeast(1) keeps a zero
        // frameCount from dividing by zero, and the empty range then loads nothing.
        val interval = view.durationMs / frameCount.coerceAtLeast(1)
        // This retriever is released when the chain below completes, fails or is disposed, and the
        // empty error consumer drops frame failures.
        val retriever = view.retriever
        // interval is in ms; scaling it by 1000 gives the microseconds getFrameAtTime expects
        val disposable = Observable.fromIterable(0 until frameCount)
                .map { retriever.getFrameAtTime(TimeUnit.SECONDS.toMillis(interval.toLong() * it),
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doFinally(Action { retriever.release() })
                .subscribe(Consumer { view.addThumbnail(it) },
                        Consumer {})

        view.addDisposable(disposable)
    }

    override fun clearResult() {
        view.showOutput(null)
    }

    private fun toSeconds(durationMs: Int) =
            TimeUnit.MILLISECONDS.toSeconds(durationMs.toLong()).toInt()

    private fun deleteFile(path: String) {
        fileStore.deleteRecursively(File(path))
    }

    private fun processVideo(startMs: Int, durationMs: Int, compress: Boolean, watermark: Boolean) {
        view.showProgress(view.getString(R.string.video_edit_trimming))

        // One timestamp names every intermediate file of this run.
        val timestamp = TimeUtils.currentMillis()
        // A null or empty input path leaves the Maybe empty, so flatMapSingle fails with
        // NoSuchElementException and the error message is shown. Each later stage deletes its
        // input once its own output succeeds, and every stage deletes its partial output on error.
        // The source file is never deleted.
        val disposable = Single.fromCallable({ view.inputPath ?: "" })
                .filter { path -> path.isNotEmpty() }
                .flatMapSingle { input ->
                    val output = "${view.outputDir}/trimmed_${timestamp}.mp4"
                    videoEditor.trimVideo(
                            inputFilePath = input,
                            outputFilePath = output,
                            startMs = startMs,
                            durationMs = durationMs)
                            .doOnError { deleteFile(output) }
                }
                .flatMap { input ->
                    if (compress) {
                        val output = "${view.outputDir}/compressed_${timestamp}.mp4"
                        videoEditor.compressVideo(input, output)
                                .doOnSuccess { deleteFile(input) }
                                .doOnError { deleteFile(output) }
                    } else {
                        Single.just(input)
                    }
                }
                .flatMap { input ->
                    if (watermark) {
                        val output = "${view.outputDir}/watermarked_${timestamp}.mp4"
                        videoEditor.addWatermark(input, output, view.watermarkPath)
                                .doOnSuccess { deleteFile(input) }
                                .doOnError { deleteFile(output) }
                    } else {
                        Single.just(input)
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { view.onTrimComplete() }
                .subscribe(Consumer { view.showOutput(it) },
                        Consumer { view.showError(view.getString(R.string.video_edit_trim_alert_message_error)) })

        // The view owns this Disposable; onTrimComplete runs after success, error or disposal.
        view.addDisposable(disposable)
    }
}
