/*
 * CoordinatorLayout behavior that slides its child (a floating button) down out of view while
 * content scrolls down, and back up while it scrolls up. It only accepts vertical nested scrolls
 * and never marks scroll distance as consumed. The offset is clamped between 0 and the child's
 * height plus fab_margin, in pixels.
 */
package com.zalvaza.himabu.common.custom

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.bralevio.himabuThai.R

class FabScrollBehavior<V : View> : CoordinatorLayout.Behavior<V> {

    /**
     * Kept only to read the fab_margin dimension on each scroll step.
     */
    private val context: Context

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.context = context
    }

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int
    ): Boolean {
        return axes == View.SCROLL_AXIS_VERTICAL
    }

    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        target: View,
        dx: Int,
        dy: Int,
        consumed: IntArray,
        type: Int
    ) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)
        // Slide the button out of view while scrolling down and back in while scrolling up
        child.translationY = Math.max(
            0f, Math.min(
                child.height.toFloat() + context.resources.getDimensionPixelSize(R.dimen.fab_margin),
                child.translationY + dy
            )
        )
    }

}
