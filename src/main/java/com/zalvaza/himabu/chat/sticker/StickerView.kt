/*
 * A square image view for one sticker that prefers the downloaded local file and falls back to the
 * sticker URL. Every constructor sets adjustViewBounds and starts the view hidden. bindSticker
 * hides it again and shows it only after loading a non-null sticker, so a null sticker leaves it
 * invisible. loadSticker sits in the companion so any ImageView can use the same file-or-URL
 * choice.
 */
package com.zalvaza.himabu.chat.sticker

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import app.imageloader.DefaultImageLoader
import com.zalvaza.himabu.model.realm.Sticker

class StickerView : AppCompatImageView {

  constructor(context: Context) : super(context) {
    adjustViewBounds = true
    // INVISIBLE keeps the view's space in layout while nothing is loaded yet.
    visibility = View.INVISIBLE
  }

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    adjustViewBounds = true
    visibility = View.INVISIBLE
  }

  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
      context, attrs, defStyleAttr
  ) {
    adjustViewBounds = true
    visibility = View.INVISIBLE
  }

  // Measured as a square: the width spec is used for both dimensions.
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, widthMeasureSpec)
  }

  fun bindSticker(
    stickerDownloadManager: StickerDownloader, imageLoader: DefaultImageLoader, sticker: Sticker?
  ) {
    // Hidden first so a reused view given a null sticker does not keep showing the old image.
    visibility = View.INVISIBLE
    if (sticker != null) {
      loadSticker(this, stickerDownloadManager, imageLoader, sticker)
      visibility = View.VISIBLE
    }
  }

  companion object {
    fun loadSticker(
      imageView: ImageView, stickerDownloadManager: StickerDownloader,
      imageLoader: DefaultImageLoader, sticker: Sticker
    ) {
      val isDownloaded = stickerDownloadManager.isDownloaded(sticker)
      val downloadedFile = stickerDownloadManager.getDownloadedFile(sticker)
      // Both checks test whether the same file exists; if 42.jpg is on disk it is loaded from the
      // file, otherwise sticker.url is passed to the loader even when it is null.
      when {
        isDownloaded && downloadedFile != null -> imageLoader.loadFile(imageView, downloadedFile)
        else -> imageLoader.loadUrl(imageView, sticker.url)
      }
    }
  }
}
