/*
 * Lays out icon children inside a square whose side is the width it is given. onMeasure reports
 * width by width and sizes each child to its cell, and onLayout then places each child in that
 * cell. A single child fills the whole square, while two or more use a two-column grid in which
 * the last child of an odd count spans the full width. onMeasure derives row height from the width
 * but onLayout divides b - t, so the two agree when the parent honours the measured square.
 */
package com.zalvaza.himabu.call.customview

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.core.view.children
import kotlin.math.ceil

class FloatCallUserIconsLayout : ViewGroup {
    constructor(ctx: Context) : super(ctx) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {}

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // With no children nothing is laid out, which also keeps the division by childCount below
        // from seeing zero.
        if(childCount >= 1) {
            // Given the check above, this branch runs only for exactly one child, so childWidth
            // and the step both equal the full width and the child gets (0, 0, w, w).
            if (childCount <= 1) {
                val w = r - l
                val childWidth = w / childCount

                var topViewStart = 0
                children.forEach {
                    var viewEnd = topViewStart + w / this.childCount
                    it.layout(topViewStart, 0, viewEnd, childWidth)
                    topViewStart = viewEnd
                }
            } else {
                val w = r - l
                val childWidth = w / 2
                // Example: 3 children in a 300 px square give 2 rows of 150 px; children 0 and 1
                // are 150 by 150, child 2 spans 300 by 150.
                val childHeight = (b - t) / ceil(childCount.toDouble() / 2).toInt()
                for (i in 0 until childCount) {
                    val col = i % 2
                    val row = i / 2

                    val child = getChildAt(i)
                    if (i == childCount - 1 && childCount % 2 != 0) {
                        child.layout(
                            col * childWidth, row * childHeight,
                            w, (row * childHeight) + childHeight
                        )
                    } else {
                        child.layout(
                            col * childWidth, row * childHeight,
                            (col * childWidth) + childWidth, (row * childHeight) + childHeight
                        )
                    }
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // Height is taken from the width and heightMeasureSpec is ignored, which keeps the view
        // square.
        setMeasuredDimension(w, w)

        if(childCount >= 1) {
            if (childCount <= 1) {
                val cellWidth = w / childCount
                children.forEach {
                    it.measure(
                        MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY)
                    )
                }
            } else {
                val w2 = w / 2
                // Row height comes from the width because the measured height was set equal to it.
                val h = w / ceil(childCount.toDouble() / 2).toInt()
                for (i in 0 until childCount) {
                    getChildAt(i).measure(
                        MeasureSpec.makeMeasureSpec(
                            if (i == childCount - 1 && childCount % 2 != 0) w else w2,
                            MeasureSpec.EXACTLY
                        ),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
                    )
                }
            }
        }
    }
}
