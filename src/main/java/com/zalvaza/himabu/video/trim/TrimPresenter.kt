/*
 * Contract for the trim screen's presenter: selected range state, playback toggling, range
 * updates, confirmation, thumbnail loading and clearing the result.
 */
package com.zalvaza.himabu.video.trim

interface TrimPresenter {

    val frameCount: Int

    val selectedDuration: Int

    val start: Int

    val end: Int

    fun togglePlayback()

    fun onRangeChanged(handle: Int, value: Int)

    fun onConfirm(compress: Boolean,
                  watermark: Boolean)

    fun loadThumbnails()

    fun clearResult()
}
