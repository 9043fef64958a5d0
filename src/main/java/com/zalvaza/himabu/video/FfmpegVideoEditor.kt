/*
 * Wraps the FFmpeg Android library to trim, re-encode and watermark video files, each exposed as
 * an RxJava Single. Private builders turn paths and enum settings into FFmpeg argument arrays.
 * Each public method runs its array through the shared FFmpeg instance when subscribed, emitting
 * the output path on success or a Throwable carrying FFmpeg's message. The calls are independent,
 * and this class deletes no intermediate files.
 */
package com.zalvaza.himabu.video

import android.content.Context
import android.util.Log
import app.qr.util.LogConfig
import app.qr.util.TimeFormat
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import nl.bravobit.ffmpeg.FFcommandExecuteResponseHandler
import nl.bravobit.ffmpeg.FFmpeg

class FfmpegVideoEditor(context: Context) {

    private val ffmpeg = FFmpeg.getInstance(context)

    /**
     * Encoding presets for compressVideo: bitrate is in megabits per second (HD720p becomes "4m"),
     * height sets the output lines, and width follows from it.
     */
    enum class CompressLevel(val fps: Int,
                             val bitrate: Int,
                             val height: Int) {
        SD(30, 2, 360),
        HD720p(30, 4, 720),
        HD1080p(30, 10, 1080)
    }

    /**
     * main_w/main_h are the video's size and overlay_w/overlay_h the watermark's, so BOTTOM_RIGHT
     * places a 100x50 mark on a 1280x720 video at x=1180, y=670.
     */
    enum class WatermarkPosition(val filter: String) {
        TOP_LEFT("overlay=0:0"),
        TOP_RIGHT("overlay=x=(main_w-overlay_w):y=0"),
        BOTTOM_LEFT("overlay=x=0:y=(main_h-overlay_h)"),
        BOTTOM_RIGHT("overlay=x=(main_w-overlay_w):y=(main_h-overlay_h)")
    }

    /**
     * -ss and -t sit before -i, so they act as input options and FFmpeg seeks in the source.
     * Streams are copied without re-encoding, and -avoid_negative_ts shifts output timestamps so
     * they do not start below zero.
     */
    private fun trimArgs(inputFilePath: String,
                         outputFilePath: String,
                         startMs: Int,
                         durationMs: Int): Array<String> =
            arrayOf("-ss", TimeFormat.formatDuration(startMs.toLong()),
                    "-t", TimeFormat.formatDuration(durationMs.toLong()),
                    "-accurate_seek", "-i", inputFilePath,
                    "-codec", "copy", "-avoid_negative_ts", "1",
                    outputFilePath)

    /**
     * Re-encodes with libx264; scale=-2:H keeps the aspect ratio with an even width, so a
     * 1920x1080 source at HD720p becomes 1280x720 at 4 Mbit/s and 30 fps.
     */
    private fun compressArgs(inputFilePath: String,
                             outputFilePath: String,
                             compressLevel: CompressLevel): Array<String> =
            arrayOf(
                    "-i", inputFilePath,
                    "-b", "${compressLevel.bitrate}m",
                    "-r", compressLevel.fps.toString(),
                    "-vf", "scale=-2:${compressLevel.height}",
                    "-vcodec", "libx264", "-preset", "superfast",
                    outputFilePath
            )

    /**
     * The watermark is the second input, so the overlay filter draws it over the first.
     */
    private fun watermarkArgs(inputFilePath: String,
                              outputFilePath: String,
                              watermarkFilePath: String,
                              watermarkPosition: WatermarkPosition): Array<String> =
            arrayOf("-i", inputFilePath,
                    "-i", watermarkFilePath,
                    "-filter_complex", watermarkPosition.filter,
                    "-preset", "superfast", outputFilePath)

    /**
     * Only logs when the device is unsupported and the log level is at least 1; it throws nothing
     * and returns nothing.
     */
    fun checkFfmpegSupport() {
        if (!ffmpeg.isSupported()) {
            if (LogConfig.level >= 1) {
                Log.e("${LogConfig.tag}.${LogConfig.tagFor(this)}",
                        "${Thread.currentThread().name} FFmpeg not supported")
            }
        }
    }

    /**
     * Nothing runs until subscription, and each subscriber starts its own FFmpeg command. The
     * Single resolves to outputFilePath on success or errors with FFmpeg's message.
     */
    fun trimVideo(inputFilePath: String,
                  outputFilePath: String,
                  startMs: Int,
                  durationMs: Int): Single<String> =
            Single.create(SingleOnSubscribe<String> {
                ffmpeg.execute(trimArgs(inputFilePath, outputFilePath, startMs, durationMs), object : FFcommandExecuteResponseHandler {
                    override fun onStart() {}

                    override fun onProgress(message: String) {}

                    override fun onSuccess(message: String) {
                        it.onSuccess(outputFilePath)
                    }

                    override fun onFailure(message: String) {
                        it.onError(Throwable(message))
                    }

                    override fun onFinish() {}
                })
            })

    /**
     * Same callback bridging as trimVideo, encoding at HD720p unless another level is given.
     */
    fun compressVideo(inputFilePath: String,
                      outputFilePath: String,
                      compressLevel: CompressLevel = CompressLevel.HD720p): Single<String> =
            Single.create(SingleOnSubscribe<String> {
                ffmpeg.execute(compressArgs(inputFilePath, outputFilePath, compressLevel), object : FFcommandExecuteResponseHandler {
                    override fun onStart() {}

                    override fun onProgress(message: String) {}

                    override fun onSuccess(message: String) {
                        it.onSuccess(outputFilePath)
                    }

                    override fun onFailure(message: String) {
                        it.onError(Throwable(message))
                    }

                    override fun onFinish() {}
                })
            })

    /**
     * Same bridging as trimVideo, placing the watermark bottom-right by default.
     */
    fun addWatermark(inputFilePath: String,
                     outputFilePath: String,
                     watermarkFilePath: String,
                     watermarkPosition: WatermarkPosition = WatermarkPosition.BOTTOM_RIGHT): Single<String> =
            Single.create(SingleOnSubscribe<String> {
                ffmpeg.execute(watermarkArgs(inputFilePath, outputFilePath, watermarkFilePath, watermarkPosition),
                        object : FFcommandExecuteResponseHandler {
                            override fun onStart() {}

                            override fun onProgress(message: String) {}

                            override fun onSuccess(message: String) {
                                it.onSuccess(outputFilePath)
                            }

                            override fun onFailure(message: String) {
                                it.onError(Throwable(message))
                            }

                            override fun onFinish() {}
                        })
            })
}
