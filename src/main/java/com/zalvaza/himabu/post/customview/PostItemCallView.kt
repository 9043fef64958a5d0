/*
 * Shows a call card for a post in one of three states, closed, full or active, chosen by
 * bindConference from the ConferenceInfo it is given. Each state method sets the icon style and
 * alpha, the title and subtitle texts and colors, and the participant avatars, then records
 * callActive and calls updateCallAnimation. The icon animation loops only while callActive and
 * resumed are both true. resumed is set only by ON_RESUME and ON_PAUSE, so the view must be
 * registered as an observer of a lifecycle for the animation ever to start.
 */
package com.zalvaza.himabu.post.customview

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle.Event.ON_PAUSE
import androidx.lifecycle.Lifecycle.Event.ON_RESUME
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources.imageCallIcon
import com.zalvaza.himabu.ViewIdResources.imageParticipantIcon1
import com.zalvaza.himabu.ViewIdResources.imageParticipantIcon2
import com.zalvaza.himabu.ViewIdResources.imageParticipantIcon3
import com.zalvaza.himabu.ViewIdResources.imageParticipantIcon4
import com.zalvaza.himabu.ViewIdResources.textCallSubtitle
import com.zalvaza.himabu.ViewIdResources.textCallTitle
import com.zalvaza.himabu.ViewIdResources.textMoreParticipantsCount
import com.zalvaza.himabu.model.realm.ConferenceInfo
import com.zalvaza.himabu.util.loadUserAvatar
import jp.bralevio.android.utils.view.color as getColor
import jp.bralevio.android.utils.view.getTintedDrawable
import app.imageloader.drawable.RoundedBackgroundDrawable as BorderedDrawable
import app.imageloader.drawable.RoundedBackgroundDrawable as ColorFillDrawable

class PostItemCallView constructor(
  context: Context
) : FrameLayout(context), LifecycleObserver {
  /**
   * A single animator instance is reused for every start; a restart listener is added on each
   * start and removed on each stop.
   */
  private val callAnimator = AnimatorInflater.loadAnimator(context, R.animator.post_item_calling)
  /**
   * Four avatar slots in display order; the list size caps how many avatars show and is subtracted
   * from participantCount for the "+N" label.
   */
  private val participantIcons: List<ImageView>

  private var callActive = false
  /**
   * Starts false, so no animation runs until an ON_RESUME event reaches this observer.
   */
  private var resumed = false

  init {
    inflate(context, R.layout.view_post_item_call, this)
    participantIcons = listOf<ImageView>(
        findViewById(imageParticipantIcon1),
        findViewById(imageParticipantIcon2),
        findViewById(imageParticipantIcon3),
        findViewById(imageParticipantIcon4))

    // Set default appearance
    background =
        BorderedDrawable(resources, R.color.surface, R.color.border, strokeWidth = 1f,
          cornerRadius = 8f)
  }

  @OnLifecycleEvent(ON_RESUME)
  private fun onResume() {
    resumed = true
    updateCallAnimation()
  }

  @OnLifecycleEvent(ON_PAUSE)
  private fun onPause() {
    resumed = false
    stopCallAnimation()
  }

  /**
   * The first branch wins, so a null or inactive conference shows the closed state even when
   * isFull is set; an active, full conference shows the full state; any other shows the live call.
   */
  fun bindConference(conferenceInfo: ConferenceInfo?, large: Boolean = false) {
    // Runs on every bind, so sizes are reapplied even when the state does not change.
    setSize(large)
    when {
      conferenceInfo == null || !conferenceInfo.active -> showClosedState(conferenceInfo)
      conferenceInfo.isFull -> showFullState(conferenceInfo)
      else -> showActiveCall(conferenceInfo)
    }
  }

  /**
   * Sets the call animation to be actively animating if the call is active and the view is
   * resumed, or stops the call animation otherwise.
   */
  private fun updateCallAnimation() {
    // Stopping first removes the previous restart listener; without it, each call while running
    // would stack another listener on the animator.
    stopCallAnimation()
    if (callActive && resumed) {
      startCallAnimation()
    }
  }

  private fun startCallAnimation() {
    // Restarting from onAnimationEnd loops the animation with no end; the loop stops only when
    // stopCallAnimation removes this listener.
    callAnimator.addListener(object : AnimatorListenerAdapter() {
      override fun onAnimationEnd(animation: Animator) {
        callAnimator.start()
      }
    })
    callAnimator.setTarget(findViewById<ImageView>(imageCallIcon))
    callAnimator.start()
  }

  /**
   * Clears callActive but leaves resumed as is, so a later showActiveCall can start the animation
   * again.
   */
  fun resetCallState() {
    callActive = false
    stopCallAnimation()
  }

  private fun stopCallAnimation() {
    val callIcon = findViewById<ImageView>(imageCallIcon)
    // Resets any rotation a cancelled animation left on the icon.
    callIcon.rotation = 0f
    // Listeners must go before cancel, because cancel ends the animation and onAnimationEnd would
    // otherwise start it again.
    callAnimator.removeAllListeners()
    callAnimator.cancel()
  }

  private fun showActiveCall(conferenceInfo: ConferenceInfo) {
    applyIconStyle(findViewById(imageCallIcon), conferenceInfo.isVideo, true)
    // Full opacity must be restored because showFullState dims the icon and the same view may be
    // rebound.
    findViewById<ImageView>(imageCallIcon).alpha = 1f
    callActive = true
    updateCallAnimation()

    findViewById<TextView>(textCallTitle).apply {
      setTextColor(this@PostItemCallView.getColor(R.color.text_1))
      text =
          context.getString(if (conferenceInfo.isVideo) R.string.call_post_title_welcome_video else R.string.call_post_title_welcome)
    }
    findViewById<TextView>(textCallSubtitle).apply {
      setTextColor(this@PostItemCallView.getColor(R.color.text_blue))
      text =
          context.getString(R.string.call_post_amount_joining, conferenceInfo.participantCount)
    }

    updateParticipantIcons(conferenceInfo)
  }

  private fun showClosedState(conferenceInfo: ConferenceInfo?) {
    // A null conference counts as audio, so it gets the audio closed texts and the hang-up icon.
    val isVideo = conferenceInfo != null && conferenceInfo.isVideo

    applyIconStyle(findViewById(imageCallIcon), isVideo, false)
    findViewById<ImageView>(imageCallIcon).alpha = 1f
    callActive = false
    updateCallAnimation()

    findViewById<TextView>(textCallTitle).apply {
      setTextColor(this@PostItemCallView.getColor(R.color.text_2))
      text = context.getString(
          if (isVideo) R.string.call_post_title_close_video
          else R.string.call_post_title_close)
    }
    findViewById<TextView>(textCallSubtitle).apply {
      setTextColor(this@PostItemCallView.getColor(R.color.text_2))
      text = context.getString(
          if (isVideo) R.string.call_post_description_close_video
          else R.string.call_post_description_close)
    }
    // Only hides the slots; their images stay until the next updateParticipantIcons clears or
    // replaces them.
    hideParticipants()
  }

  private fun showFullState(conferenceInfo: ConferenceInfo) {
    applyIconStyle(findViewById(imageCallIcon), conferenceInfo.isVideo, true)
    // Dims the icon, while applyIconStyle still uses the active colors because isActive is true.
    findViewById<ImageView>(imageCallIcon).alpha = 0.5f

    // A full call keeps the icon still even though the conference is active.
    callActive = false
    updateCallAnimation()

    findViewById<TextView>(textCallTitle).apply {
      setTextColor(this@PostItemCallView.getColor(R.color.text_2))
      text =
          context.getString(if (conferenceInfo.isVideo) R.string.call_post_title_full_video else R.string.call_post_title_full)
    }
    findViewById<TextView>(textCallSubtitle).apply {
      setTextColor(this@PostItemCallView.getColor(R.color.text_2))
      text = context.getString(R.string.call_post_description_full)
    }
    updateParticipantIcons(conferenceInfo)
  }

  /**
   * Pairs an icon dimension resource with text sizes that the textSize setter applies in sp.
   */
  private class CallIconSizes(
    val iconSizeRes: Int,
    val titleTextSize: Float,
    val subtitleTextSize: Float,
    val moreCountTextSize: Float
  ) {
    companion object {
      val repostSizes = CallIconSizes(
          R.dimen.repost_call_icon_size,
          11f,
          9f,
          10f)
      val postSizes = CallIconSizes(R.dimen.post_call_icon_size, 13f, 11f, 12f)
    }
  }

  /**
   * Applies the appropriate video or audio styling to the call icon.
   */
  private fun applyIconStyle(imageView: ImageView, isVideo: Boolean, isActive: Boolean) {
    // Active video gives a blue background, active audio green, and any inactive call the ic_3
    // color whether video or not.
    val getCallIconBackgroundResId = if (isActive && isVideo) {
      R.color.button_bg_blue
    } else if (isActive) {
      R.color.button_bg_green
    } else {
      R.color.ic_3
    }


    imageView.background =
        ColorFillDrawable(resources, getCallIconBackgroundResId)

    // Video calls get the video icon whether active or not; audio gets the call icon when active
    // and the hang-up icon when not. Each is tinted with the surface color, the same color as the
    // card background.
    val getCallIconResId = if (isVideo) {
      R.drawable.ic_video
    } else if (isActive) {
      R.drawable.ic_call
    } else {
      R.drawable.ic_call_hang
    }
    imageView.setImageDrawable(
        context.getTintedDrawable(
            getCallIconResId,
            R.color.surface
        )
    )
  }

  /**
   * Show participant icons if the participants of the conference call are known.
   *
   *
   * The additional participant count is shown when more participants, beyond those
   * shown, are in the call.
   */
  @SuppressLint("SetTextI18n")
  private fun updateParticipantIcons(conferenceInfo: ConferenceInfo) {
    val participantProfileIcons = conferenceInfo.conferenceCallUsers.map {
      it.profileIconThumbnail
    }.toList()
    for ((index, optionalImageView) in (participantIcons.toList().withIndex())) {
      // Display the profile icon if it is available
      val profileIcon = participantProfileIcons.getOrElse(index) { null }
      if (profileIcon == null) {
        optionalImageView.visibility = View.GONE
        // Clearing the drawable keeps a reused slot from showing a previous conference's avatar.
        optionalImageView.setImageDrawable(null)
      } else {
        optionalImageView.visibility = View.VISIBLE
        optionalImageView.loadUserAvatar(
            profileIcon)
      }
    }
    // Uses participantCount, not the number of avatars shown, so slots hidden for missing
    // thumbnails do not add to it. Example: 6 participants and 4 slots give "+2"; 3 participants
    // give -1 and the label is hidden.
    val additionalParticipantCount =
        conferenceInfo.participantCount.toInt() - participantIcons.size
    val findViewById = findViewById<TextView>(textMoreParticipantsCount)
    findViewById.visibility =
        if (additionalParticipantCount > 0) View.VISIBLE else View.GONE
    findViewById.text = "+" + additionalParticipantCount
  }

  private fun hideParticipants() {
    findViewById<TextView>(textMoreParticipantsCount).visibility = View.GONE
    participantIcons.forEach { it.visibility = View.GONE }
  }

  private fun setSize(large: Boolean) {
    // large = true selects repostSizes (texts 11, 9, 10) and false selects postSizes (texts 13,
    // 11, 12).
    val iconSizes = if (large) {
      CallIconSizes.repostSizes
    } else {
      CallIconSizes.postSizes
    }

    val size = resources.getDimensionPixelSize(iconSizes.iconSizeRes)
    val layoutParams = findViewById<ImageView>(imageCallIcon).layoutParams
    layoutParams.width = size
    layoutParams.height = size
    // Assigning layoutParams back requests a new layout; changing the fields alone would not.
    findViewById<ImageView>(imageCallIcon).layoutParams = layoutParams

    // Avatar slots get only the new width; their height stays as the layout set it.
    participantIcons.forEach {
      val params = it.layoutParams
      params.width = size
      it.layoutParams = params
    }
    val params = findViewById<TextView>(textMoreParticipantsCount).layoutParams
    // The "+N" label gets only the height, so it matches the icon size.
    params.height = size
    findViewById<TextView>(textMoreParticipantsCount).layoutParams = params

    findViewById<TextView>(textCallTitle).textSize = iconSizes.titleTextSize
    findViewById<TextView>(textCallSubtitle).textSize = iconSizes.subtitleTextSize
    findViewById<TextView>(textMoreParticipantsCount).textSize =
        iconSizes.moreCountTextSize
  }
}
