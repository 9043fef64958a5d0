/*
 * Plays a one-shot three-dot loading animation on the layout that every constructor inflates.
 * startDotsAnimation staggers the dots by 120 ms. Each dot slides right and fades in over 700 ms.
 * When that set ends, ChainAnimationListener starts a second set that slides the dot on to the 180
 * dp offset while fading it out. The second set keeps its end state, so after a run the dots stay
 * hidden until startDotsAnimation is called again.
 */
package com.zalvaza.himabu.call.customview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import com.bralevio.himabuThai.R
import jp.bralevio.android.utils.view.dpToPx

class LoadingView: FrameLayout {
    constructor(context: Context) : super(context) {
        // Every constructor inflates the same layout and binds the dots, because the three
        // non-null fields below have no initializer and must be set here.
        inflate(getContext(), R.layout.view_loading, this)

        firstDot = findViewById(R.id.dot1)
        secondDot = findViewById(R.id.dot2)
        thirdDot = findViewById(R.id.dot3)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        inflate(getContext(), R.layout.view_loading, this)

        firstDot = findViewById(R.id.dot1)
        secondDot = findViewById(R.id.dot2)
        thirdDot = findViewById(R.id.dot3)
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyle: Int) : super(context, attributeSet, defStyle) {
        inflate(getContext(), R.layout.view_loading, this)

        firstDot = findViewById(R.id.dot1)
        secondDot = findViewById(R.id.dot2)
        thirdDot = findViewById(R.id.dot3)
    }

    private var firstDot: ImageView
    private var secondDot: ImageView
    private var thirdDot: ImageView

    fun startDotsAnimation() {
        // Earlier dots travel further: the first slides 104 dp, the third only 64 dp and starts
        // 240 ms later, so its fade-in ends at 940 ms and its fade-out at 1640 ms.
        animateDot(firstDot, dpToPx(104F).toFloat(), 0)
        animateDot(secondDot, dpToPx(84F).toFloat(), 120)
        animateDot(thirdDot, dpToPx(64F).toFloat(), 240)
    }

    // Slides and fades the dot in, then chains a slide-out and fade-out once the first set ends.
    private fun animateDot(view: View, from: Float, startDelay: Long) {
        val animationSet = AnimationSet(true)
        val slideIn = TranslateAnimation(0f, from,0f, 0f).apply {
            duration = 700L
        }
        val fadeIn = AlphaAnimation(0f, 1f).apply {
            duration = 700L
        }
        animationSet.addAnimation(slideIn)
        animationSet.addAnimation(fadeIn)
        // The offset is set on the whole set, so the dot waits before both of its child animations
        // begin.
        animationSet.startOffset = startDelay

        val animationOutSet = AnimationSet(true)
        // Starts where the slide-in stopped, so the movement continues without a jump; both
        // offsets are relative to the view's laid-out position.
        val slideOut = TranslateAnimation(from, dpToPx(180F).toFloat(),0f, 0f).apply {
            duration = 700L
        }
        val fadeOut = AlphaAnimation(1f, 0f).apply {
            duration = 700L
        }
        // Without fillAfter the dot would snap back, fully visible, to its laid-out position when
        // the fade-out finishes.
        animationOutSet.fillAfter = true
        animationOutSet.addAnimation(slideOut)
        animationOutSet.addAnimation(fadeOut)

        animationSet.setAnimationListener(ChainAnimationListener(view, animationOutSet))
        view.startAnimation(animationSet)
    }

    class ChainAnimationListener(
            private val view: View,
            private val set: AnimationSet
    ) : Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation?) {}

        /**
         * Starts the follow-up set on the same view once the attached animation ends; the chain
         * stops there because the follow-up set has no listener.
         */
        override fun onAnimationEnd(animation: Animation?) {
            view.startAnimation(set)
        }

        override fun onAnimationStart(animation: Animation?) {}
    }
}
