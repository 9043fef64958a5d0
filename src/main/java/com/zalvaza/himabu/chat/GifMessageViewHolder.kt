/*
 * Displays a GIF chat message inside the shared message row. When the message has a GIF,
 * bindMessage sizes the image view from the GIF's own dimensions at half the screen width and
 * loads its URL. Otherwise it shrinks the view to a 50dp square and clears it. releaseImage clears
 * this view before the base class clears the avatar. The triangle size is read once from resources
 * and feeds the base class's layout margins.
 */
package com.zalvaza.himabu.chat

import android.graphics.Point
import android.view.View
import android.widget.ImageView
import app.imageloader.DefaultImageLoader
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.model.realm.GifImage
import com.zalvaza.himabu.model.realm.Message
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.screenSize

class GifMessageViewHolder(itemView: View, imageLoader: DefaultImageLoader) : MessageViewHolder(itemView, imageLoader) {

  /**
   * The base class reads this through getTriangleSize for its avatar-to-content margins, so it is
   * fixed for the holder's lifetime.
   */
  private val triangleSize = getItemContext().resources.getDimensionPixelSize(R.dimen.chat_triangle_size)

  private val gifView: ImageView = itemView.findViewById(ViewIdResources.imageGif)

  override fun releaseImage() {
    getImageLoader().clear(gifView)

    super.releaseImage()
  }

  /**
   * Highlighting has no visible effect on GIF rows.
   */
  override fun onHighlightChanged(highlight: Boolean) {}

  override fun bindMessage(message: Message, isMine: Boolean) {
      val gif = message.gif
      if (gif != null) {
        // The target width is half the screen width in pixels. For example, a 1440px-wide screen
        // gives 720, and a 400x300 GIF then becomes 720x540.
        val size = gif.calculateSize(getItemContext().screenSize.x / 2)

        val layoutParams = gifView.layoutParams
        layoutParams.width = size.x
        layoutParams.height = size.y
        gifView.layoutParams = layoutParams

        getImageLoader().loadUrl(gifView, gif.url)
      } else {
        // A row recycled from a GIF message keeps no stale image: the view becomes a fixed 50dp
        // placeholder and its load is cleared.
        val layoutParams = gifView.layoutParams
        layoutParams.width = getItemContext().dpToPx(50f)
        layoutParams.height = getItemContext().dpToPx(50f)
        gifView.layoutParams = layoutParams

        getImageLoader().clear(gifView)
      }
  }

  override fun getTriangleSize() = triangleSize
}

/**
 * The GIF's size scaled to the given width, keeping its aspect ratio. For example, a 300x200 GIF
 * at width 540 gives 540x360. A GIF without a known size is shown square.
 */
private fun GifImage.calculateSize(targetWidth: Int): Point =
    if (width <= 0 || height <= 0) Point(targetWidth, targetWidth)
    else Point(targetWidth, targetWidth * height / width)
