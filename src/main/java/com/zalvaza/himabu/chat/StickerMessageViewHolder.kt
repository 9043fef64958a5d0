/*
 * Shows a sticker message as one image, loaded through StickerView.loadSticker with the sticker
 * downloader and the shared image loader. Highlighting is ignored. Releasing clears the image
 * view's load before the base release runs.
 */
package com.zalvaza.himabu.chat

import android.util.Log
import android.view.View
import android.widget.ImageView
import app.imageloader.DefaultImageLoader
import app.qr.util.LogConfig
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.chat.sticker.StickerDownloader
import com.zalvaza.himabu.chat.sticker.StickerView
import com.zalvaza.himabu.model.realm.Message

internal class StickerMessageViewHolder(
    private val stickerDownloadManager: StickerDownloader,
    itemView: View,
    imageLoader: DefaultImageLoader
) : MessageViewHolder(itemView, imageLoader) {

    /**
     * Unlike the media holder, this holder reports the chat_triangle_size dimension as its
     * triangle size.
     */
    override fun getTriangleSize() = itemContext.resources.getDimensionPixelSize(R.dimen.chat_triangle_size)
    private val stickerView: ImageView = itemView.findViewById(ViewIdResources.stickerView)

    override fun onHighlightChanged(highlighted: Boolean) {
        // highlighting is not applied to stickers
    }

    override fun releaseImage() {
        // Clearing before super releases the view's current or pending load, so a recycled row
        // does not show the previous sticker.
        getImageLoader().clear(stickerView)
        super.releaseImage()
    }

    override fun bindMessage(message: Message, isMine: Boolean) {
        val sticker = message.sticker
        if (sticker == null) {
            // Logs only when LogConfig.level is at least 1. The tag joins the base tag with this
            // holder's tag, and the text is prefixed with the current thread name.
            if (LogConfig.level >= 1) {
                val tag = LogConfig.tag + "." + LogConfig.tagFor(this)
                val threadName = Thread.currentThread().name
                val text = "Message $message sticker is null"
                Log.e(tag, "$threadName $text")
            }
            // With no sticker, the method returns without starting any load.
            return
        }

        StickerView.loadSticker(
            imageView = stickerView,
            stickerDownloadManager = stickerDownloadManager,
            imageLoader = getImageLoader(),
            sticker = sticker
        )
    }
}
