/*
 * Animates participant tiles in a call grid. Additions and removals start ViewPropertyAnimator
 * work at once on the name, indicator and profile icon, while moves and changes are reported
 * finished immediately. Layout shifts are left to a ChangeBounds transition. Only each add or
 * remove's icon animator is tracked in pendingAnimations, and its listener reports the finish to
 * RecyclerView and, after a removal, may narrow the grid. scaleItem pulses a single tile apart
 * from that tracking.
 */
package com.zalvaza.himabu.call.animation

import android.animation.Animator
import android.view.View
import android.view.ViewPropertyAnimator
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.transition.ChangeBounds
import androidx.transition.Transition
import androidx.transition.TransitionSet
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.call.holder.ParticipantItemHolder
import jp.bralevio.android.utils.view.BindingAdapter
import jp.bralevio.android.utils.view.color as getColor
import java.util.concurrent.TimeUnit
import kotlin.math.min

class CallItemAnimator(private val recyclerView: RecyclerView) : SimpleItemAnimator() {

    /**
     * Raised while a bounds transition runs on a laid-out list, so animateAdd can hold new tiles
     * back by one animation length until the layout has moved.
     */
    private var transitionRunning = false

    private val colors = listOf(
        R.color.call_1,
        R.color.call_2,
        R.color.call_3,
        R.color.call_4,
        R.color.call_5,
        R.color.call_6,
        R.color.call_7
    ).map { recyclerView.context.getColor(it) }

    override fun endAnimations() {
        // Cancelling can fire the trackAnimation listener, which removes entries from this map, so
        // the keys are copied before the walk; clear then drops any entry whose listener did not
        // run.
        pendingAnimations.keys.toList().forEach { it.cancel() }
        pendingAnimations.clear()
        updateSpanCount(adapterItemCount)
        dispatchAnimationsFinished()
    }

    override fun endAnimation(item: RecyclerView.ViewHolder) {
        // Entries are removed before cancel so finishEntry finds nothing and does not dispatch a
        // second finish; the one dispatch comes at the end of this method.
        pendingAnimations.keys.filter { pendingAnimations[it]?.holder == item }.forEach {
            pendingAnimations.remove(it)
            it.cancel()
        }
        findBinding(item)?.let {
            it.containerView!!.findViewById<ImageView>(ViewIdResources.imageProfileIcon).setItemScale(1f)
            it.containerView!!.findViewById<View>(ViewIdResources.viewIndicator).apply {
                setItemScale(1f)
            }.alpha = 0f
            it.containerView!!.findViewById<TextView>(ViewIdResources.textName).alpha = 1f
        }
        dispatchAnimationFinished(item)
    }

    override fun animateAdd(holder: RecyclerView.ViewHolder?): Boolean {
        holder?.let { findBinding(it) }?.let {
            it.containerView!!.findViewById<TextView>(ViewIdResources.textName).apply {
                alpha = 0f
                animate().duration = ANIMATION_DURATION_MILLIS
                // animate() returns the same animator on every call for a view, so these calls set
                // up one fade; during a transition a new tile's name fades from 500 ms to 1000 ms.
                animate().startDelay = if(transitionRunning) ANIMATION_DURATION_MILLIS else 0
                animate().alpha(1f)
            }

            val animator =
                it.containerView!!.findViewById<ImageView>(ViewIdResources.imageProfileIcon).let { view ->
                    view.setItemScale(0f)
                    view.animate().apply {
                        duration = ANIMATION_DURATION_MILLIS
                        startDelay = if (transitionRunning) ANIMATION_DURATION_MILLIS else 0
                        scaleX(1f).scaleY(1f)
                    }
                }
            trackAnimation(animator, holder!!, AnimType.Add)
        } ?: dispatchAddFinished(holder)
        // Returning false tells RecyclerView not to call runPendingAnimations for this item,
        // because the animation has already started.
        return false
    }

    /**
     * Only tracked add and remove icon animations count; pulses and the name and indicator fades
     * are not reported.
     */
    override fun isRunning() = pendingAnimations.isNotEmpty()

    override fun animateRemove(holder: RecyclerView.ViewHolder?): Boolean {
        holder?.let { findBinding(it) }?.let {
            it.containerView!!.findViewById<View>(ViewIdResources.viewIndicator).animate().apply {
                duration = ANIMATION_DURATION_MILLIS
                scaleX(1f).scaleY(1f).alpha(0f)
            }
            it.containerView!!.findViewById<TextView>(ViewIdResources.textName).animate().apply {
                duration = ANIMATION_DURATION_MILLIS
                startDelay = 0
                alpha(0f)
            }

            val animator =
                it.containerView!!.findViewById<ImageView>(ViewIdResources.imageProfileIcon).animate().apply {
                    duration = ANIMATION_DURATION_MILLIS
                    startDelay = 0
                    scaleX(0f).scaleY(0f)
                }
            trackAnimation(animator, holder!!, AnimType.Remove)
        } ?: dispatchRemoveFinished(holder)
        return false
    }

    override fun runPendingAnimations() {

    }

    override fun animateChange(oldHolder: RecyclerView.ViewHolder?, newHolder: RecyclerView.ViewHolder?, fromLeft: Int, fromTop: Int, toLeft: Int, toTop: Int): Boolean {
        // No change animation: one shared holder is finished once, and distinct old and new
        // holders are each finished with their own oldItem flag.
        if (oldHolder == newHolder) {
            dispatchChangeFinished(newHolder, false)
        } else {
            oldHolder?.let { dispatchChangeFinished(it, true) }
            newHolder?.let { dispatchChangeFinished(it, false) }
        }
        return false
    }

    override fun animateMove(oldHolder: RecyclerView.ViewHolder?, fromX: Int, fromY: Int, toX: Int, toY: Int): Boolean {
        dispatchMoveFinished(oldHolder)
        return false
    }

    private class AnimationEntry(val holder: RecyclerView.ViewHolder, val animType:AnimType)
    private enum class AnimType {
        Add,
        Remove
    }
    /**
     * Keyed by the animator that View.animate() reuses for a view, so one profile icon has at most
     * one entry and scaleItem can look it up.
     */
    private val pendingAnimations = mutableMapOf<ViewPropertyAnimator, AnimationEntry>()

    private val adapterItemCount get() = recyclerView.adapter!!.itemCount

    private fun createTransition() : TransitionSet {
        return TransitionSet().addTransition(ChangeBounds()).setDuration(ANIMATION_DURATION_MILLIS)
            .addTransitionListener()
    }

    private fun findBinding(holder: RecyclerView.ViewHolder) : ParticipantItemHolder? {
        return (recyclerView.adapter as BindingAdapter).getBinding(holder) as? ParticipantItemHolder
    }

    fun updateRecyclerHeight(count: Int) {
        if(count.needsSpanChangeIncreasing()){
            updateSpanCount(count)
        }
        // WRAP_CONTENT while the tiles fit in two rows; otherwise 0, which ConstraintLayout treats
        // as sizing by constraints.
        val height = if(count.needsMaxHeight()) ConstraintLayout.LayoutParams.WRAP_CONTENT else 0
        androidx.transition.TransitionManager.beginDelayedTransition(recyclerView, createTransition())
        recyclerView.updateLayoutParams<ConstraintLayout.LayoutParams> {
            this.height = height
        }
    }

    /**
     * A ceiling division: 6 items give 8 / 3 = 2 rows and pass; 7 items give 9 / 3 = 3 and fail.
     */
    private fun Int.needsMaxHeight(): Boolean {
        // True while the items fit in at most two rows
        return (this + 2) / GRID_SPAN <= 2
    }

    //region items

    fun scaleItem(recyclerId: Long, scale: Float) {
        if (scale <= 0.01f) return
        recyclerView.findViewHolderForItemId(recyclerId)?.let {
            findBinding(it)?.let { holder ->
                if (pendingAnimations.containsKey(holder.containerView!!.findViewById<ImageView>(ViewIdResources.imageProfileIcon).animate())) {
                    return
                }
                val duration = TimeUnit.SECONDS.toMillis(1)

                // The input is multiplied by ten and capped. 0.02 gives 1.2 for the indicator and
                // (1 + 1.2) / 2 = 1.1 for the icon. Any input of 0.023 or more gives the cap of
                // 1.23 and an icon scale of 1.115.
                val scale = min(1 + (scale * 10f), 1.23f)
                val iconScale = (1f + scale) / 2f

                holder.containerView!!.findViewById<View>(ViewIdResources.viewIndicator).apply {
                    // A new colour is picked only when the indicator is fully hidden, so repeated
                    // pulses keep the colour already showing.
                    if (alpha == 0f) {
                        background.setTint(colors.random())
                    }
                    animate().apply {
                        this.duration = duration
                        startDelay = 0
                        scaleX(scale).scaleY(scale).alpha(1f)
                        withEndAction(ResetAnimationRunnable(holder, duration))
                    }
                }

                holder.containerView!!.findViewById<ImageView>(ViewIdResources.imageProfileIcon).animate().apply {
                    this.duration = duration
                    startDelay = 0
                    scaleX(iconScale).scaleY(iconScale)
                }
            }
        }
    }

    private fun clampSpanCount(count: Int) = count.coerceIn(1, GRID_SPAN)

    private fun updateSpanCount(count: Int) {
        (recyclerView.layoutManager as GridLayoutManager).apply {
            spanCount = clampSpanCount(count)
            if (spanCount == 1){
                recyclerView.adapter?.notifyDataSetChanged()
            }
        }
        androidx.transition.TransitionManager.beginDelayedTransition(recyclerView, createTransition())
        recyclerView.updateLayoutParams<ConstraintLayout.LayoutParams> {
            // Uses the raw count, so 0, 1 or 2 items all get 80% of the constrained width.
            matchConstraintPercentWidth = if (count < GRID_SPAN) 0.8f else 1f
        }
    }

    private fun Int.needsSpanChangeIncreasing(): Boolean = needsSpanChange(true)

    private fun Int.needsSpanChangeDecreasing(): Boolean = needsSpanChange(false)

    private fun Int.needsSpanChange(increasing: Boolean): Boolean {
        val layoutManager = recyclerView.layoutManager as GridLayoutManager
        val currentSpanCount = layoutManager.spanCount
        // There is no lower bound here. With 0 items the target is 0, which is a decrease from one
        // column, and updateSpanCount then clamps it back to 1.
        val targetSpanCount = coerceAtMost(GRID_SPAN)
        return if (increasing) {
            targetSpanCount > currentSpanCount
        } else {
            targetSpanCount < currentSpanCount
        }
    }

    private fun finishAnimation(entry: AnimationEntry) {
        when (entry.animType) {
            AnimType.Add -> {
                dispatchAddFinished(entry.holder)
            }
            AnimType.Remove -> {
                dispatchRemoveFinished(entry.holder)
                if(adapterItemCount.needsSpanChangeDecreasing()){
                    updateSpanCount(adapterItemCount)
                }
            }
        }
    }

    private fun trackAnimation(animator: ViewPropertyAnimator, holder: RecyclerView.ViewHolder, animType:AnimType) {
        // An entry already under this animator comes from an earlier add or remove on the same
        // icon. It is reported finished before it is replaced, so every started animation gets one
        // finish call.
        pendingAnimations[animator]?.let {
            finishAnimation(it)
        }
        pendingAnimations[animator] = AnimationEntry(holder, animType)
        // setListener replaces any earlier listener on the shared animator, so the listener stays
        // attached and also sees later pulses. finishEntry then does nothing because the entry is
        // gone.
        animator.setListener(object :Animator.AnimatorListener {
            private fun finishEntry() {
                pendingAnimations[animator]?.let {
                    finishAnimation(it)
                }
                pendingAnimations.remove(animator)
            }
            override fun onAnimationRepeat(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                finishEntry()
            }

            override fun onAnimationCancel(animation: Animator) {
                finishEntry()
            }

            override fun onAnimationStart(animation: Animator) {

            }
        })
    }

    private fun TransitionSet.addTransitionListener() : TransitionSet{
        // Set when the transition is built for a laid-out list. It is cleared when the transition
        // ends or is cancelled, and it delays add animations in the meantime.
        if (ViewCompat.isLaidOut(recyclerView)) transitionRunning = true
        return addListener(object : Transition.TransitionListener {
            override fun onTransitionEnd(transition: Transition) {
                onTransitionFinished()
            }

            override fun onTransitionCancel(transition: Transition) {
                onTransitionFinished()
            }

            private fun onTransitionFinished() {
                // One flag serves all transitions, so the first one to end clears it even if a
                // later one is still running.
                transitionRunning = false
            }

            override fun onTransitionStart(transition: Transition) {

            }

            override fun onTransitionPause(transition: Transition) {

            }

            override fun onTransitionResume(transition: Transition) {

            }
        })
    }

    private fun View.setItemScale(scale: Float) {
        scaleX = scale
        scaleY = scale
    }
    //endregion

    companion object {
        private const val ANIMATION_DURATION_MILLIS = 500L
        private const val GRID_SPAN = 3
    }
}
