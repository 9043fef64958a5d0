/*
 * List cell that shows one video frame bitmap for the trim strip, with its image width set to the
 * frameWidth given at construction.
 */
package com.zalvaza.himabu.video.trim

import android.graphics.Bitmap
import android.view.ViewGroup
import com.bralevio.himabuThai.R
import jp.bralevio.android.utils.view.ItemBinding
import kotlinx.android.synthetic.main.item_video_trim_frame.*

class TrimFrameHolder(private val frameWidth: Int) : ItemBinding<Bitmap>(R.layout.item_video_trim_frame) {

    override fun matches(item: Any) = item is Bitmap

    override fun bindItem(item: Bitmap) {
        imageFrame.setImageBitmap(item)
    }

    // Overrides the width from the layout each time the cell attaches, so every frame takes
    // exactly frameWidth pixels.
    override fun onAttach() {
        with(imageFrame) {
            val params = layoutParams as ViewGroup.LayoutParams
            params.width = frameWidth
            layoutParams = params
        }
    }
}
