/*
 * Shows an action cell that locks itself for a fixed number of seconds while a progress circle
 * fills. The click callback hands this delegate to its owner, which drives it through showLoading,
 * showContent and startCooldownAnimation; nothing here calls them. startCooldownAnimation runs two
 * animations at once: an ObjectAnimator that moves the circle's "progress" from 0 to 1 and toggles
 * the row's enabled state, and a view scale animation that pops the circle in and pulses it once.
 */
package com.zalvaza.himabu.items

import android.animation.Animator
import android.animation.ObjectAnimator
import android.graphics.drawable.Drawable
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.ScaleAnimation
import app.imageloader.drawable.RoundedBackgroundDrawable as BorderedDrawable
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.common.custom.ProgressCircle
import jp.bralevio.android.utils.view.ItemBinding
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction
import kotlinx.android.synthetic.main.item_cooldown_action.*
import java.util.concurrent.TimeUnit

/**
 * durationSeconds sets the cooldown length for every row of this delegate, and onItemClick
 * receives the delegate itself so the caller can switch these same views into loading or cooldown
 * state.
 */
class CooldownActionDelegate(
        private val durationSeconds: Int,
        private val onItemClick: (CooldownActionDelegate) -> Unit
) : ItemBinding<CooldownActionDelegate.CooldownItem>(R.layout.item_cooldown_action) {

    override fun matches(item: Any) = item is CooldownItem

    override fun onAttach() {
        itemView.setOnClickAction { onItemClick(this@CooldownActionDelegate) }
        imageView.background = BorderedDrawable(resources, strokeWidth = 1f, strokeColor = R.color.border,
                fillColor = R.color.surface)
    }

    override fun bindItem(item: CooldownItem) {
        textTitle.text = item.text
        imageView.setImageDrawable(item.drawable)
    }

    fun showContent() {
        imageView.visibility = View.VISIBLE
        progressbar.visibility = View.GONE
    }

    fun showLoading() {
        // INVISIBLE rather than GONE keeps the image's space, so the row does not change size
        // while the spinner shows.
        imageView.visibility = View.INVISIBLE
        progressbar.visibility = View.VISIBLE
    }

    fun startCooldownAnimation() {
        // ObjectAnimator sets the property named "progress" by reflection, so progressCircle must
        // have a setProgress(Float) setter; with durationSeconds 30 the fill runs linearly over
        // 30000 ms.
        val objectAnimator = ObjectAnimator.ofFloat(progressCircle, "progress", 0f, 1f)
        objectAnimator.duration = TimeUnit.SECONDS.toMillis(durationSeconds.toLong())
        objectAnimator.interpolator = LinearInterpolator()

        // The item stays disabled and dimmed while the cooldown runs
        objectAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {
                itemView.isEnabled = false
                imageView.alpha = .5f
            }

            override fun onAnimationEnd(animation: Animator?) {
                itemView.isEnabled = true
                imageView.alpha = 1f
                // Hiding the circle and resetting its progress to 0 makes the next cooldown start
                // from empty; the reset is skipped if the view is not a ProgressCircle.
                progressCircle.visibility = View.INVISIBLE
                (progressCircle as? ProgressCircle)?.setProgress(0f)
            }

            // Cancelling restores the same state as finishing, so an interrupted cooldown does not
            // leave the row disabled or dimmed.
            override fun onAnimationCancel(animation: Animator?) {
                itemView.isEnabled = true
                imageView.alpha = 1f
                progressCircle.visibility = View.INVISIBLE
                (progressCircle as? ProgressCircle)?.setProgress(0f)
            }

            override fun onAnimationRepeat(animation: Animator?) {
            }
        })

        // The pulse grows to 105% around the view's centre in 100 ms, then repeatCount 1 with
        // REVERSE plays it back to 100%, 200 ms in all.
        val repeatAnim = ScaleAnimation(1.0f, 1.05f, 1.0f, 1.05f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        repeatAnim.duration = 100
        repeatAnim.repeatCount = 1
        repeatAnim.repeatMode = Animation.REVERSE

        // The entry scales from 10% to full size around the centre over 300 ms, then hands over to
        // the pulse.
        val firstAnim = ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        firstAnim.duration = 300
        firstAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) = Unit

            override fun onAnimationStart(animation: Animation?) = Unit
            override fun onAnimationEnd(animation: Animation?) {
                // Clears the finished entry animation from the view before the pulse starts.
                progressCircle.clearAnimation()
                progressCircle.startAnimation(repeatAnim)
            }
        })

        progressCircle.also {
            // Clearing first stops an entry or pulse still running from an earlier call before the
            // new one begins.
            it.clearAnimation()
            it.visibility = View.VISIBLE
            it.startAnimation(firstAnim)
        }
        // The progress fill starts at once, in parallel with the 300 ms entry scale, not after it.
        objectAnimator.start()
    }

    class CooldownItem(
            val text: String,
            val drawable: Drawable
    )
}
