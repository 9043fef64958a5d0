/*
 * Returns a pulsed tile to rest. Over the given duration the profile icon and indicator scale back
 * to 1 and the indicator fades out. scaleItem runs it as the end action of the indicator pulse.
 */
package com.zalvaza.himabu.call.animation

import android.view.View
import android.widget.ImageView
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.call.holder.ParticipantItemHolder

internal class ResetAnimationRunnable(
        private val holder: ParticipantItemHolder,
        private val duration: Long
) : Runnable {
    override fun run() {
        holder.containerView!!.findViewById<ImageView>(ViewIdResources.imageProfileIcon).animate().apply {
            this.duration = this@ResetAnimationRunnable.duration
            scaleX(1f).scaleY(1f)
        }
        holder.containerView!!.findViewById<View>(ViewIdResources.viewIndicator).animate().apply {
            this.duration = this@ResetAnimationRunnable.duration
            scaleX(1f).scaleY(1f).alpha(0f)
        }
    }
}
