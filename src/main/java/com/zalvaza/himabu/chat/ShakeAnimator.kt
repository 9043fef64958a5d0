/*
 * Loops a shake animation on one view. start resets rotation and alpha, attaches a listener that
 * restarts the animator each time it ends, and runs it.
 */
package com.zalvaza.himabu.chat

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorListenerAdapter
import android.view.View
import com.bralevio.himabuThai.R

class ShakeAnimator(private val targetView: View) {
    private val animator: Animator =
        AnimatorInflater.loadAnimator(targetView.context, R.animator.shake_shake)

    fun stop() {
        // The listener is removed before cancel because cancel also delivers onAnimationEnd, which
        // would otherwise restart the loop.
        animator.removeAllListeners()
        animator.cancel()
        targetView.rotation = 0f
        targetView.alpha = 1f
    }

    fun start() {
        targetView.rotation = 0f
        targetView.alpha = 1f
        animator.addListener(endListener)
        animator.setTarget(targetView)
        animator.start()
    }

    // restarts the animation whenever it ends, so it loops until stopped
    private val endListener = object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator?) {
            animator.start()
        }
    }
}
