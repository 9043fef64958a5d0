/*
 * Builds 300 ms animation sets for a view: shrink-out scales it to a tenth of its size while
 * fading it out, and grow-in reverses both steps. Each call returns a new set, so no two callers
 * share one.
 */
package com.zalvaza.himabu.post.timeline

import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation

object PostAnimations {
    fun createShrinkOutAnimation(): AnimationSet {
        val animation = AnimationSet(true)
        // The pivot sits at half the view's width and at its top edge, so the view collapses
        // toward its top center.
        val scale = ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f)
        animation.addAnimation(scale)
        val fade = AlphaAnimation(1.0f, 0.0f)
        animation.addAnimation(fade)
        // Setting the duration on the set also applies it to both child animations.
        animation.duration = 300L
        return animation
    }

    fun createGrowInAnimation(): AnimationSet {
        val animation = AnimationSet(true)
        val scale = ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f)
        animation.addAnimation(scale)
        val fade = AlphaAnimation(0.0f, 1.0f)
        animation.addAnimation(fade)
        animation.duration = 300L
        return animation
    }
}
