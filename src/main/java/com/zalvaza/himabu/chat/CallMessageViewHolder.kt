/*
 * Renders a chat message about a call as a fixed-size bubble whose look depends on who sent it and
 * whether the call can still be joined. The adapter calls onHighlightChanged and then bindMessage
 * on each bind. bindMessage stops any running icon shake and picks one of four show* states. Each
 * state builds a new bubble through createBubble and sets the icon, progress bar, text colour and
 * text together. Only the join state attaches a click handler and starts the shake, which
 * releaseImage or the next bind stops.
 */
package com.zalvaza.himabu.chat

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.imageloader.DefaultImageLoader
import app.imageloader.drawable.BubbleDrawable
import app.imageloader.drawable.RoundedIconDrawable
import app.qr.util.TimeUtils
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.model.realm.Message
import jp.bralevio.android.utils.view.color as getColor
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener

/**
 * Keeps the callbacks so that a tap in the join state can hand the message back to the adapter's
 * owner.
 */
class CallMessageViewHolder(
    itemView: View,
    imageLoader: DefaultImageLoader,
    private val callbacks: MessageAdapter.Callbacks
) : MessageViewHolder(itemView, imageLoader) {

    /**
     * A green call icon built once per holder and reused by every join-state bind.
     */
    private val joinIcon =
        RoundedIconDrawable(
            getTintedDrawable(
                context = itemContext,
                resource = R.drawable.ic_call,
                colorResource = R.color.ic_green
            ),
            2F
        )

    /**
     * A grey call icon shared by both the failed and the finished states.
     */
    private val failedIcon =
        RoundedIconDrawable(
            getTintedDrawable(
                context = itemContext,
                resource = R.drawable.ic_call,
                colorResource = R.color.ic_dark_blue_grey
            ),
            2F
        )

    /**
     * Colours are resolved once in the constructor; the sending background is also used for the
     * joinable bubble.
     */
    private val sendingBackground = itemContext.getColor(R.color.chat_media_bg_normal)
    private val doneBackground = itemContext.getColor(R.color.chat_media_bg_done)

    private val normalTextColor = itemContext.getColor(R.color.chat_media_text_normal)
    private val doneTextColor = itemContext.getColor(R.color.chat_media_text_done)

    /**
     * The adapter inflates call items with the media child (layoutMedia) left visible, so these
     * ids come from that shared layout.
     */
    private val mediaLayout = itemView.findViewById<ConstraintLayout>(ViewIdResources.layoutMedia)
    private val iconView = itemView.findViewById<ImageView>(ViewIdResources.imageIcon)
    private val textView = itemView.findViewById<TextView>(ViewIdResources.textMedia)
    private val mediaImage = itemView.findViewById<ImageView>(ViewIdResources.imageMedia)
    private val progressBar = itemView.findViewById<ProgressBar>(ViewIdResources.progressSendingMedia)

    /**
     * Shakes the icon; it runs only while the bubble is in the join state.
     */
    private val iconPulser = ShakeAnimator(iconView)

    private var triangleSize = 0
    /**
     * The bubble from the latest createBubble call, kept so a highlight change can update it in
     * place; it is null before the first bind.
     */
    private var bubbleDrawable: BubbleDrawable? = null
    /**
     * Remembers the last highlight so that bubbles built later start with it.
     */
    private var bubbleHighlighted = false

    /**
     * Call bubbles never show an image and use a fixed size from dimension resources; reassigning
     * layoutParams applies the new size.
     */
    init {
        mediaImage.visibility = View.GONE

        val params = mediaLayout.layoutParams
        params.width = itemContext.resources.getDimensionPixelSize(R.dimen.chat_call_width)
        params.height = itemContext.resources.getDimensionPixelSize(R.dimen.chat_call_height)
        mediaLayout.layoutParams = params
    }

    /**
     * Clearing the click listener matters because a recycled holder that was last in the join
     * state would otherwise still open the old message.
     */
    private fun showFailedState() {
        mediaLayout.run {
            background = createBubble(doneBackground, isIncoming())
            setOnClickListener(null)
        }

        progressBar.visibility = View.GONE

        iconView.run {
            visibility = View.VISIBLE
            setImageDrawable(failedIcon)
        }

        textView.run {
            visibility = View.VISIBLE
            setTextColor(doneTextColor)
            text = context.getString(R.string.chat_call_fail)
        }
    }

    /**
     * The spinner takes the icon's place while the user's own message is not yet sent.
     */
    private fun showSendingState() {
        mediaLayout.run {
            background = createBubble(sendingBackground, isIncoming())
            setOnClickListener(null)
        }

        progressBar.visibility = View.VISIBLE
        iconView.visibility = View.GONE

        textView.run {
            visibility = View.VISIBLE
            setTextColor(normalTextColor)
            text = context.getString(R.string.chat_sending)
        }
    }

    private fun showFinishedState() {
        mediaLayout.run {
            background = createBubble(doneBackground, isIncoming())
            setOnClickListener(null)
        }

        progressBar.visibility = View.GONE

        iconView.run {
            visibility = View.VISIBLE
            setImageDrawable(failedIcon)
        }

        textView.run {
            visibility = View.VISIBLE
            setTextColor(doneTextColor)
            text = context.getString(R.string.chat_call_finished)
        }
    }

    /**
     * The throttled click captures this bind's message, so a later rebind replaces it with the new
     * one.
     */
    private fun showJoinState(message: Message) {
        mediaLayout.run {
            background = createBubble(sendingBackground, isIncoming())

            setOnThrottledClickListener {
                callbacks.onCallMessageClick(message)
            }
        }

        progressBar.visibility = View.GONE

        iconView.run {
            visibility = View.VISIBLE
            setImageDrawable(joinIcon)
        }

        iconPulser.start()

        textView.run {
            visibility = View.VISIBLE
            setTextColor(normalTextColor)
            text = context.getString(R.string.chat_media_tap_join)
        }
    }

    /**
     * Stops the shake before the base release; the adapter calls this when the view is recycled.
     */
    override fun releaseImage() {
        iconPulser.stop()
        super.releaseImage()
    }

    /**
     * Stores the flag before applying it, so the bubble that createBubble builds in a later bind
     * picks it up; with no bubble yet, only the flag changes.
     */
    override fun onHighlightChanged(highlighted: Boolean) {
        bubbleHighlighted = highlighted
        bubbleDrawable?.isHighlighted = highlighted
    }

    override fun getTriangleSize(): Int = triangleSize

    /**
     * Stopping the shake first leaves the icon still in every state except join, which restarts
     * it. Own messages show the call state once sent, the failed state on error or timeout, and
     * the sending state otherwise. Incoming messages always show the call state.
     */
    override fun bindMessage(message: Message, isMine: Boolean) {
        iconPulser.stop()
        if (isMine) {
            if (message.isSent) {
                bindCallState(message)
            } else if (message.isErrorOrTimeout()) {
                showFailedState()
            } else {
                showSendingState()
            }
        } else {
            bindCallState(message)
        }
    }

    private fun bindCallState(message: Message) {
        if (message.isCallActive) {
            showJoinState(message)
        } else {
            showFinishedState()
        }
    }

    /**
     * A call needs a non-null, active conferenceCall. An individual call must also be checked
     * strictly before createdAt + 60, both read as seconds: with createdAt 1000 it is joinable at
     * 1059 but not at 1060.
     */
    private val Message.isCallActive: Boolean
        get() {
            // Copying into locals lets the null check smart-cast call.
            val call = conferenceCall
            val type = type

            return if (type == Message.Type.INDIVIDUAL_CALL) {
                // An individual call can only be joined within 60 seconds of its creation
                val endTime = createdAt + 60
                call != null && call.active && TimeUtils.currentSeconds() < endTime
            } else {
                call != null && call.active
            }
        }

    /**
     * Builds a new drawable on every call and replaces the one stored in bubbleDrawable. Incoming
     * messages get isLeft true.
     */
    private fun createBubble(backgroundColor: Int, isLeft: Boolean): BubbleDrawable {
        val drawable = BubbleDrawable(
            color = backgroundColor,
            isLeft = isLeft,
            isFilled = true,
            triangleSize = itemContext.resources.getDimensionPixelSize(R.dimen.chat_triangle_size),
            radius = itemContext.resources.getDimensionPixelSize(R.dimen.chat_corner_radius)
        )

        drawable.isHighlighted = bubbleHighlighted
        bubbleDrawable = drawable

        return drawable
    }
}
