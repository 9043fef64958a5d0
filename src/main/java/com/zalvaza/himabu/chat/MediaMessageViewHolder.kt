/*
 * Shows an image or media chat message in a fixed-size bubble, picking one visual state from who
 * sent it and the message's status. For the user's own sent messages it tries a thumbnail, then a
 * locally cached file, and falls back to a plain sent card; unsent ones show a sending spinner or
 * a failed card with a retry icon. Received messages show an opened card, a shaking tap-to-show
 * icon, or a loaded eternal image. Every state sets a fresh bubble background through
 * createBubbleDrawable, which copies the highlight flag kept by onHighlightChanged, and clicks go
 * to the adapter's callbacks.
 */
package com.zalvaza.himabu.chat

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.imageloader.DefaultImageLoader
import app.imageloader.drawable.BubbleDrawable
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.FileManager
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.model.realm.Message
import jp.bralevio.android.utils.view.color as getColorCompat
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener

internal class MediaMessageViewHolder(
    itemView: View,
    imageLoader: DefaultImageLoader,
    private val fileStore: FileManager,
    private val callbacks: MessageAdapter.Callbacks
) : MessageViewHolder(itemView, imageLoader) {

    override fun getTriangleSize() = 0
    /**
     * The done background and text colors are used only by the opened state; every other state
     * uses the normal pair.
     */
    private val normalBackgroundColor = itemContext.getColorCompat(R.color.chat_media_bg_normal)
    private val doneBackgroundColor = itemContext.getColorCompat(R.color.chat_media_bg_done)
    private val normalTextColor= itemContext.getColorCompat(R.color.chat_media_text_normal)
    private val doneTextColor = itemContext.getColorCompat(R.color.chat_media_text_done)

    /**
     * The bubble most recently set as background, so a highlight change can reach it without a
     * rebind; each state change replaces it.
     */
    private var bubbleDrawable: BubbleDrawable? = null
    private var bubbleHighlighted = false

    private val mediaLayout: ConstraintLayout = itemView.findViewById(ViewIdResources.layoutMedia)
    private val iconView: ImageView = itemView.findViewById<ImageView>(ViewIdResources.imageIcon)
    private val textView: TextView = itemView.findViewById<TextView>(ViewIdResources.textMedia)
    private val imageView: ImageView = itemView.findViewById<ImageView>(ViewIdResources.imageMedia)
    private val progressBar: ProgressBar = itemView.findViewById(ViewIdResources.progressSendingMedia)
    private val retryIcon: Drawable = itemContext.getTintedDrawable(R.drawable.ic_chat_refresh, R.color.ic_blue_grey)
    private val shakeAnimator = ShakeAnimator(iconView)

    /**
     * Stops the shake and resets the icon's rotation and alpha before the base release, so a
     * recycled row does not keep shaking an icon from its previous message.
     */
    override fun releaseImage() {
        shakeAnimator.stop()
        super.releaseImage()
    }

    init {
        // Applied once per holder, so every media bubble has the same width and height whatever
        // its content.
        val params = mediaLayout.layoutParams.apply {
            width = itemContext.resources.getDimensionPixelSize(R.dimen.chat_media_width)
            height = itemContext.resources.getDimensionPixelSize(R.dimen.chat_media_height)
        }
        mediaLayout.layoutParams = params
    }

    override fun onHighlightChanged(highlighted: Boolean) {
        // Kept for the bubble that the next bind creates, since none exists before the first bind.
        bubbleHighlighted = highlighted
        bubbleDrawable?.isHighlighted = highlighted
    }

    private fun hasNoThumbnail(message: Message) = message.attachmentThumbnail.isNullOrEmpty()

    /**
     * Used by the thumbnail, cached-file and eternal-image paths: shows only the image view and
     * hides the spinner, icon and text. It always returns true, so bindThumbnail and
     * bindCachedFile can report success through this call.
     */
    private fun showImageWithFallback(showImage: () -> Unit,
                                      onClick: () -> Unit): Boolean {
        mediaLayout.background = createBubbleDrawable(normalBackgroundColor)
        mediaLayout.setOnThrottledClickListener(onClick)
        imageView.visibility = View.VISIBLE
        showImage()
        progressBar.visibility = View.GONE
        iconView.visibility = View.GONE
        textView.visibility = View.GONE
        return true
    }

    private fun createBubbleDrawable(color: Int) = BubbleDrawable(
        color = color,
        isLeft = isIncoming(),
        isFilled = true,
        triangleSize = itemContext.resources.getDimensionPixelSize(R.dimen.chat_triangle_size),
        radius = itemContext.resources.getDimensionPixelSize(R.dimen.chat_corner_radius)
    ).also {
        // takes the highlight last set by onHighlightChanged
        it.isHighlighted = bubbleHighlighted
        bubbleDrawable = it
    }

    /**
     * Returns false, leaving the views untouched, for IMAGE-type messages and for a null or empty
     * thumbnail, so bindMessage goes on to the cached file. For example, an IMAGE message with a
     * thumbnail gets false here and is then looked up on disk.
     */
    private fun bindThumbnail(message: Message): Boolean {
        if (message.type == Message.Type.IMAGE) return false

        val thumbnailBytes = message.attachmentThumbnail
        if (thumbnailBytes == null || thumbnailBytes.isEmpty()) return false

        return showImageWithFallback(
            showImage = {
                getImageLoader().loadUrlRounded(
                    imageView,
                    message.attachmentThumbnail,
                    itemContext.resources.getDimensionPixelSize(R.dimen.chat_corner_radius)
                )
            },
            onClick = { callbacks.onAttachmentClick(message) }
        )
    }

    private fun bindCachedFile(message: Message): Boolean {
        // The file is keyed by room id and message id; if it is absent, false lets bindMessage
        // fall back to showSentState.
        val file = fileStore.getChatRoomImageFile(message.roomId, message.id)
        if (!file.exists()) return false

        return showImageWithFallback(
            showImage = {
                getImageLoader().loadFileRounded(
                    imageView,
                    file,
                    itemContext.resources.getDimensionPixelSize(R.dimen.chat_corner_radius)
                )
            },
            onClick = { callbacks.onImageFileClick(message, file) }
        )
    }

    /**
     * This is the only state that starts the shake animation, which loops until releaseImage calls
     * stop.
     */
    private fun showTapToShow(message: Message) {
        mediaLayout.background = createBubbleDrawable(normalBackgroundColor)
        mediaLayout.setOnThrottledClickListener { callbacks.onAttachmentClick(message) }
        imageView.visibility = View.GONE
        progressBar.visibility = View.GONE
        iconView.visibility = View.VISIBLE
        iconView.setImageResource(R.drawable.img_new_image_normal)
        shakeAnimator.start()
        textView.visibility = View.VISIBLE
        textView.setTextColor(normalTextColor)
        textView.text = textView.context.getString(R.string.chat_media_tap_show)
    }

    /**
     * The true result from showImageWithFallback is not needed here, because bindMessage has
     * already picked this state.
     */
    private fun showEternalImage(message: Message) {
        showImageWithFallback(
            showImage = {
                getImageLoader().loadUrlRounded(
                    imageView,
                    message.attachmentThumbnail,
                    itemContext.resources.getDimensionPixelSize(R.dimen.chat_corner_radius)
                )
            },
            onClick = { callbacks.onAttachmentClick(message) }
        )
    }

    private fun showSentState() {
        val group = mediaLayout.findViewById<ConstraintLayout>(ViewIdResources.layoutMedia).apply {
            background = createBubbleDrawable(normalBackgroundColor)
        }
        // The sent, sending, failed and opened cards clear the click listener, so nothing fires
        // when they are tapped.
        mediaLayout.setOnClickListener(null)
        imageView.visibility = View.GONE
        progressBar.visibility = View.GONE
        iconView.visibility = View.VISIBLE

        iconView.setImageResource(R.drawable.img_new_image_done)
        textView.visibility = View.VISIBLE
        textView.setTextColor(normalTextColor)
        textView.text = textView.context.getString(R.string.chat_send_ed)
    }

    private fun showSendingState() {
        val group = mediaLayout.findViewById<ConstraintLayout>(ViewIdResources.layoutMedia).apply {
            background = createBubbleDrawable(normalBackgroundColor)
        }
        mediaLayout.setOnClickListener(null)
        imageView.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        iconView.visibility = View.GONE
        textView.visibility = View.VISIBLE
        textView.setTextColor(normalTextColor)
        textView.text = textView.context.getString(R.string.chat_sending)
    }

    private fun showFailedState() {
        val group = mediaLayout.findViewById<ConstraintLayout>(ViewIdResources.layoutMedia).apply {
            background = createBubbleDrawable(normalBackgroundColor)
        }
        mediaLayout.setOnClickListener(null)
        imageView.visibility = View.GONE
        progressBar.visibility = View.GONE
        iconView.visibility = View.VISIBLE
        // The retry icon is the tinted drawable built once in the constructor; this state sets no
        // click listener.
        iconView.setImageDrawable(retryIcon)
        textView.visibility = View.VISIBLE
        textView.setTextColor(normalTextColor)
        textView.text = textView.context.getString(R.string.chat_send_fail)
    }

    private fun showOpenedState() {
        mediaLayout.background = createBubbleDrawable(doneBackgroundColor)
        mediaLayout.setOnClickListener(null)
        imageView.visibility = View.GONE
        progressBar.visibility = View.GONE
        iconView.visibility = View.VISIBLE
        iconView.setImageResource(R.drawable.img_new_image_opened)
        textView.visibility = View.VISIBLE
        textView.setTextColor(doneTextColor)
        textView.text = textView.context.getString(R.string.chat_media_opened)
    }

    /**
     * Own messages branch on isSent, then on error or timeout; received messages branch on the
     * text and the type. Example: an own sent message with no thumbnail and no cached file ends in
     * showSentState.
     */
    override fun bindMessage(message: Message, isMine: Boolean) {
        if (isMine) {
            if (message.isSent) {
                // Short-circuit evaluation means the cached file is checked only when
                // bindThumbnail returned false.
                if (!bindThumbnail(message) &&
                    !bindCachedFile(message)) {
                    showSentState()
                }
            } else {
                // An unsent message that is not in error or timeout is treated as still in flight
                // and shows the spinner.
                if (message.isErrorOrTimeout()) {
                    showFailedState()
                } else {
                    showSendingState()
                }
            }
        } else {
            when {
                // The literal text check comes before the type checks, so a message whose text is
                // "[removed]" shows the opened card even when it is an eternal image with a
                // thumbnail.
                message.text == "[removed]" -> showOpenedState()
                // Eternal images without a thumbnail show tap-to-show, and those with one are
                // loaded directly; every other received type shows tap-to-show.
                message.type == Message.Type.ETERNAL_IMAGE && hasNoThumbnail(message) -> showTapToShow(message)
                message.type == Message.Type.ETERNAL_IMAGE -> showEternalImage(message)
                else -> showTapToShow(message)
            }
        }
    }
}
