/*
 * Provides the base holder for chat message rows, owning the shared parts: date separator, avatar,
 * username, sent time and sending indicator. Subclasses draw the message body in bindMessage and
 * supply getTriangleSize. updateState lays the row out from the start edge for incoming messages
 * or from the end edge for outgoing ones by rewriting ConstraintSet connections. It does this only
 * when the direction changes, then notifies subclasses through onIncomingChanged. The bind methods
 * compare with the previous message, showing a date separator when the day changes and the avatar
 * and name only when the sender changes. Message timestamps are taken as seconds and converted to
 * milliseconds before formatting.
 */
package com.zalvaza.himabu.chat

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.format.DateUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView
import app.imageloader.DefaultImageLoader
import app.qr.util.TimeUtils
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.model.realm.ChatRoom
import com.zalvaza.himabu.model.realm.Friend
import com.zalvaza.himabu.model.realm.Message
import com.zalvaza.himabu.util.loadUserAvatar
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.color as getColor
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The holder's context, for the subclasses that read it as a property.
 */
internal val MessageViewHolder.itemContext: Context get() = itemView.context

abstract class MessageViewHolder(
        itemView: View,
        private val imageLoader: DefaultImageLoader
) : RecyclerView.ViewHolder(itemView) {

  /**
   * The "kk" pattern counts hours 1 to 24, so five past midnight shows as 24:05 rather than 00:05.
   */
  private val timeFormat = SimpleDateFormat("kk:mm", Locale.getDefault())

  /**
   * The row's root view must be a ConstraintLayout, because the constraint changes are applied to
   * it; any other root fails this cast.
   */
  private val rootLayout: ConstraintLayout = itemView as ConstraintLayout
  private val dateSeparatorLayout: FrameLayout =
          itemView.findViewById(ViewIdResources.layoutDateSeparator)
  private val dateSeparatorText: TextView = itemView.findViewById(ViewIdResources.textDateSeparator)
  private val profileIcon: ImageView = itemView.findViewById(ViewIdResources.imageProfileIcon)
  private val usernameText: TextView = itemView.findViewById(ViewIdResources.textUsername)
  private val sentTimeText: TextView = itemView.findViewById(ViewIdResources.textSentTime)
  private val sendingIndicator: ImageView =
          itemView.findViewById(ViewIdResources.imageSendingIndicator)

  /**
   * This object is reused for every direction change; clone overwrites its contents each time.
   */
  private val constraints = ConstraintSet()

  /**
   * Null until the first updateState, so the first call always applies constraints;
   * isIncoming throws before then.
   */
  private var incoming: Boolean? = null

  /**
   * Gives the date label a rounded pill background with a 30dp corner radius, tinted with the
   * control highlight color.
   */
  init {
    val drawable = GradientDrawable()
    drawable.setColor(getItemContext().getColor(R.color.control_highlight))
    drawable.cornerRadius = getItemContext().dpToPx(30f).toFloat()
    dateSeparatorText.background = drawable
  }

  /**
   * This margin is used when the avatar is GONE (see hideProfileInfo), so the username and content
   * still sit offset by the resource margin plus the bubble triangle.
   */
  private fun getContentGoneMargin() = getItemContext().resources.getDimensionPixelSize(R.dimen.chat_content_gone_margin) + getTriangleSize()

  private fun applyLayoutConstraints(incoming: Boolean) {
    // Cloning the current layout first keeps every constraint not touched here as defined in XML.
    constraints.clone(rootLayout)

    // For outgoing rows the sides swap, so each view chains from the parent's end edge instead of
    // its start edge.
    val (startSide, endSide) = if (incoming) {
      ConstraintSet.START to ConstraintSet.END
    } else {
      ConstraintSet.END to ConstraintSet.START
    }

    // imageProfileIcon
    constraints.clear(R.id.imageProfileIcon, endSide)
    // The preceding clear removes the anchor left from the other direction, so a recycled row is
    // never pinned to both edges.
    constraints.connect(R.id.imageProfileIcon, startSide, ConstraintSet.PARENT_ID, startSide)
    constraints.setMargin(R.id.imageProfileIcon, startSide, getItemContext().dpToPx(10f))

    // textUsername
    constraints.clear(R.id.textUsername, endSide)
    constraints.connect(R.id.textUsername, startSide, R.id.imageProfileIcon, endSide)
    // The gap equals the subclass's triangle size, leaving room for the bubble's tail next to the
    // avatar.
    constraints.setMargin(R.id.textUsername, startSide, getTriangleSize())
    constraints.setGoneMargin(R.id.textUsername, startSide, getContentGoneMargin())

    // layoutContent
    constraints.clear(R.id.layoutContent, endSide)
    constraints.connect(R.id.layoutContent, startSide, R.id.imageProfileIcon, endSide)
    constraints.setMargin(R.id.layoutContent, startSide, getTriangleSize())
    constraints.setGoneMargin(R.id.layoutContent, startSide, getContentGoneMargin())

    // textSentTime
    constraints.clear(R.id.textSentTime, endSide)
    constraints.connect(R.id.textSentTime, startSide, R.id.layoutContent, endSide)
    constraints.setMargin(R.id.textSentTime, startSide, getItemContext().dpToPx(8f))

    // imageSendingIndicator
    constraints.clear(R.id.imageSendingIndicator, endSide)
    constraints.connect(R.id.imageSendingIndicator, startSide, R.id.textSentTime, endSide)
    constraints.setMargin(R.id.imageSendingIndicator, startSide, getItemContext().dpToPx(5f))

    constraints.applyTo(rootLayout)
  }

  open fun releaseImage() {
    imageLoader.clear(profileIcon)
  }

  open fun onIncomingChanged(incoming: Boolean) {
  }

  /**
   * onIncomingChanged runs only on an actual change, and only after the new constraints have been
   * applied.
   */
  fun updateState(incoming: Boolean) {
    val old = this.incoming
    this.incoming = incoming
    if (old != incoming) {
      applyLayoutConstraints(incoming)
      onIncomingChanged(incoming)
    }
  }

  abstract fun onHighlightChanged(highlight: Boolean)

  abstract fun bindMessage(message: Message, isMine: Boolean)

  fun bindSender(room: ChatRoom, friend: Friend?, prevMsg: Message?, message: Message, callbacks: MessageAdapter.Callbacks) {
    // Within a run of messages from one sender, only the first shows the avatar. Later messages
    // use INVISIBLE rather than GONE so their bubbles keep the same alignment.
    val sameUser = prevMsg?.userId == message.userId
    profileIcon.visibility = if (!sameUser) View.VISIBLE else View.INVISIBLE
    if (!sameUser) {
      imageLoader.loadUserAvatar(profileIcon, friend?.profileIconThumbnail)
    }

    // The name shows only in group rooms, on the first message of a run, with a known friend; that
    // last condition is what keeps the friend!! below from throwing.
    usernameText.visibility = if (!sameUser && room.isGroup && friend != null) View.VISIBLE else View.GONE
    if (usernameText.visibility == View.VISIBLE) {
      usernameText.text = friend!!.nickname
      // Text is white over a custom room background and text_2 otherwise; bindSentTime uses the
      // same choice.
      usernameText.setTextColor(getItemContext().getColor(if (room.background != null) com.bralevio.webrtclib.R.color.white else com.bralevio.himabuThai.R.color.text_2))
    }

    // A null friend resets the click listener, so a recycled row cannot open the previous friend.
    if (friend != null) {
      profileIcon.setOnThrottledClickListener {
        callbacks.onFriendClick(profileIcon, friend)
      }
    } else {
      profileIcon.setOnClickListener(null)
    }
  }

  /**
   * Using GONE rather than INVISIBLE lets the gone margins from applyLayoutConstraints take
   * effect.
   */
  fun hideProfileInfo() {
    profileIcon.visibility = View.GONE
    usernameText.visibility = View.GONE

    profileIcon.setOnClickListener(null)
  }

  fun bindDateSeparator(message: Message, prevMsg: Message?) {
    val needsSeparator = isDifferentDay(prevMsg, message)

    dateSeparatorLayout.visibility = if (needsSeparator) View.VISIBLE else View.GONE
    // The label joins the numeric date and the weekday of the same timestamp with " - ", both
    // formatted for the device locale.
    dateSeparatorText.text = if (needsSeparator) formatDateRange(getItemContext(), message) else ""
  }

  fun bindSentTime(room: ChatRoom, message: Message) {
    sentTimeText.text = timeFormat.format(Date(getCreatedAtMillis(message)))
    sentTimeText.setTextColor(getItemContext().getColor(if (room.background != null) com.bralevio.webrtclib.R.color.white else com.bralevio.himabuThai.R.color.text_2))
  }

  fun bindSendingState(message: Message, callbacks: MessageAdapter.Callbacks) {
    // Unsent messages show the red important icon when errored or timed out, and the ic_2-tinted
    // sent icon while still pending.
    sendingIndicator.visibility = if (message.isSent) View.GONE else View.VISIBLE
    if (sendingIndicator.visibility == View.VISIBLE) {
      sendingIndicator.setImageDrawable(if (message.isErrorOrTimeout()) {
        getTintedDrawable(getItemContext(), R.drawable.ic_important_circle, R.color.ic_red)
      } else {
        getTintedDrawable(getItemContext(), R.drawable.ic_chat_sent, R.color.ic_2)
      })
    }
    // The click binding also runs for sent messages, so a recycled row loses any earlier retry
    // listener.
    bindErrorClick(message, callbacks)
  }

  private fun bindErrorClick(message: Message, callbacks: MessageAdapter.Callbacks) {
    if (message.isErrorOrTimeout()) {
      // Only failed or timed-out messages make the whole row tappable; the tap passes the message
      // to callbacks.onFailedMessageClick.
      itemView.setOnClickListener(RetryClickListener(callbacks, message))
    } else {
      itemView.setOnClickListener(null)
    }
  }

  fun hideSendingIndicator() {
    sendingIndicator.visibility = View.GONE
    // This also drops the retry listener that bindSendingState may have set.
    itemView.setOnClickListener(null)
  }

  protected fun getItemContext(): Context {
    return itemView.context
  }

  protected fun getImageLoader() = imageLoader

  /**
   * This throws NullPointerException if called before the first updateState.
   */
  protected fun isIncoming() = incoming!!

  abstract fun getTriangleSize(): Int

  companion object MessageTimeFormatter {
    // A separator is shown for the first message and whenever the day changes
    private fun isDifferentDay(prevMessage: Message?, message: Message): Boolean {
      return if (prevMessage == null) {
        true
      } else {
        // The two timestamps are compared as whole days through TimeUtils, so two messages a
        // minute apart across midnight still get a separator.
        !TimeUtils.isSameDay(Date(getCreatedAtMillis(message)), Date(getCreatedAtMillis(prevMessage)))
      }
    }

    private fun formatDateRange(context: Context, message: Message): String {
      return "${DateUtils.formatDateTime(context, getCreatedAtMillis(message), DateUtils.FORMAT_NUMERIC_DATE)} - ${DateUtils.formatDateTime(context, getCreatedAtMillis(message), DateUtils.FORMAT_SHOW_WEEKDAY)}"
    }

    /**
     * Converts seconds to milliseconds, for example 1,700,000,000 becomes 1,700,000,000,000.
     */
    private fun getCreatedAtMillis(message: Message) = TimeUnit.SECONDS.toMillis(message.createdAt)
  }

  /**
   * Each instance holds the message captured at bind time; a new listener replaces it on every
   * bind.
   */
  private class RetryClickListener(private val callbacks: MessageAdapter.Callbacks, private val message: Message) : View.OnClickListener {
    override fun onClick(v: View?) {
      callbacks.onFailedMessageClick(message)
    }
  }
}
