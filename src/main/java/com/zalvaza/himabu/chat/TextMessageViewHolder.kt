/*
 * Renders a text message on a speech-bubble background whose side and colors follow the message
 * direction. onIncomingChanged builds a fresh BubbleDrawable and keeps it in bubble, which
 * onHighlightChanged later updates, so highlighting only takes effect once a direction has been
 * set. bindMessage sizes the text, sets it and sends long clicks to the adapter callbacks.
 */
package com.zalvaza.himabu.chat

import android.util.TypedValue
import android.view.View
import android.widget.TextView
import app.imageloader.DefaultImageLoader
import app.imageloader.drawable.BubbleDrawable
import app.imageloader.ignoreResult
import app.imageloader.text.EmojiDetector
import com.jakewharton.rxbinding3.view.longClicks
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.model.realm.Message
import jp.bralevio.android.utils.view.color as getColorCompat

internal class TextMessageViewHolder(
    itemView: View,
    imageLoader: DefaultImageLoader,
    private val prefs: AppPreferences,
    private val callbacks: MessageAdapter.Callbacks
) : MessageViewHolder(itemView, imageLoader) {
    
    private val textView = itemView.findViewById<TextView>(ViewIdResources.textMessage)
    private var triangleSize = 0
    private var bubble: BubbleDrawable? = null
    
    /**
     * All geometry comes from dimension resources; only the color and the side vary, and incoming
     * bubbles are drawn on the left.
     */
    private fun createBubble(color: Int, isIncoming: Boolean) =
        BubbleDrawable(
            color = color,
            isLeft = isIncoming,
            isFilled = true,
            triangleSize = itemContext.resources.getDimensionPixelSize(R.dimen.chat_triangle_size),
            radius = itemContext.resources.getDimensionPixelSize(R.dimen.chat_corner_radius),
            leftPadding = itemContext.resources.getDimensionPixelSize(R.dimen.chat_text_padding),
            topPadding = itemContext.resources.getDimensionPixelSize(R.dimen.chat_text_padding)).apply {
            isHighlighted = this.isHighlighted
        }
    
    override fun onIncomingChanged(isIncoming: Boolean) {
        // Incoming messages get text_1 on bg_chat_left, and outgoing ones get text_1_on_dark on
        // primary.
        val (textColor, bg) = if (isIncoming) {
            R.color.text_1 to R.color.bg_chat_left
        } else {
            R.color.text_1_on_dark to R.color.primary
        }
        textView.setTextColor(itemContext.getColorCompat(textColor))
        bubble = createBubble(itemContext.getColorCompat(bg), isIncoming)
        textView.background = bubble
    }
    
    override fun bindMessage(message: Message, isMine: Boolean) {
        val text = message.text
        // Emoji-only text is shown at 80sp, while null or other text starts at 16sp and grows 2sp
        // per fontSize step, so fontSize 2 gives 20sp; flatFontSizeEnabled keeps such text at
        // 16sp.
        if (text != null && EmojiDetector.isEmojiOnly(text)) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 80f)
        } else {
            val textSizeRatio = (if (prefs.flatFontSizeEnabled) 0 else message.fontSize)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f + (2f * textSizeRatio))
        }
        textView.text = message.text
        // Each long click calls onTextMessageLongClick with the message bound here, and the empty
        // error handler drops stream errors.
        textView.longClicks()
            .subscribe(
                { callbacks.onTextMessageLongClick(message) },
                {}
            )
            .ignoreResult()
    }
    
    override fun onHighlightChanged(highlighted: Boolean) {
        // Does nothing until onIncomingChanged has created a bubble.
        bubble?.isHighlighted = highlighted
    }
    
    override fun getTriangleSize() = triangleSize
}
