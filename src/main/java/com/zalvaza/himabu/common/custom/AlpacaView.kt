/*
 * Draws a figure from three full-size stacked image layers (body, eyes, ear) and plays a short
 * chained animation on demand. playEarAnimation swings the ear to -15 degrees over 200 ms. The
 * ear's end listener starts the bounced swing back, and that one's end listener starts the eye
 * blink, so one call runs all three steps in order. Each animation getter builds a fresh Animation
 * on every read rather than reusing one instance.
 */
package com.zalvaza.himabu.common.custom

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.BounceInterpolator
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import com.bralevio.himabuThai.R

class AlpacaView : FrameLayout {

    /**
     * Initialised in property initializers, which run after the super call in each constructor, so
     * context is already available here.
     */
    private val eyesView = AppCompatImageView(context)
    private val earView = AppCompatImageView(context)

    /**
     * All three constructors add the same layers in the same order, so an edit to one must be
     * mirrored in the others. Body is added first and the ear last; FrameLayout draws children in
     * add order, so the eyes and ear sit on top of the body.
     */
    constructor(ctx: Context) : super(ctx) {
        val bodyView = AppCompatImageView(context).apply {
            setImageResource(R.drawable.img_alpaca_view_body)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        addView(bodyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        eyesView.setImageResource(R.drawable.img_alpaca_view_eyes)
        addView(eyesView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        earView.setImageResource(R.drawable.img_alpaca_view_ear)
        addView(earView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

        val bodyView = AppCompatImageView(context).apply {
            setImageResource(R.drawable.img_alpaca_view_body)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        addView(bodyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        eyesView.setImageResource(R.drawable.img_alpaca_view_eyes)
        addView(eyesView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        earView.setImageResource(R.drawable.img_alpaca_view_ear)
        addView(earView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {

        val bodyView = AppCompatImageView(context).apply {
            setImageResource(R.drawable.img_alpaca_view_body)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        addView(bodyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        eyesView.setImageResource(R.drawable.img_alpaca_view_eyes)
        addView(eyesView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        earView.setImageResource(R.drawable.img_alpaca_view_ear)
        addView(earView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Rotation pivots at 40% of the ear view's width and height.
     */
    private val earAnimation1: Animation
        get() {
            val animation = RotateAnimation(0.0f, -15.0f, Animation.RELATIVE_TO_SELF, 0.4f, Animation.RELATIVE_TO_SELF, 0.4f)
            animation.duration = 200
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    // Chains the return swing when the outward swing finishes.
                    earView.startAnimation(earAnimation2)
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
            return animation
        }

    private val earAnimation2: Animation
        get() {
            val animation = RotateAnimation(-15.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.4f, Animation.RELATIVE_TO_SELF, 0.4f)
            animation.duration = 200
            // The bounce applies only to the swing back, not the outward swing.
            animation.interpolator = BounceInterpolator()
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    // The blink starts only after the ear has settled back at 0 degrees.
                    eyesView.startAnimation(eyeAnimation)
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
            return animation
        }

    private val eyeAnimation: Animation
        get() {
            // Squashes only vertically, from full height to zero, around the horizontal centre and
            // 57% of the height. With 3 repeats in REVERSE mode it runs 4 passes of 100 ms: close,
            // open, close, open. That makes two blinks in 400 ms, ending with the eyes open.
            val animation = ScaleAnimation(1.0f, 1.0f, 1f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.57f)
            animation.duration = 100
            animation.repeatCount = 3
            animation.repeatMode = Animation.REVERSE
            return animation
        }

    /**
     * Each call builds a new chain, and startAnimation on the ear replaces any ear animation still
     * running.
     */
    fun playEarAnimation() {
        earView.startAnimation(earAnimation1)
    }
}
