/*
 * Divides its own box into equal fixed cells. onMeasure forces each child to exactly its cell
 * size, and onLayout places the child in that same cell, so both methods must use the same split.
 * With one or two children the cells are full-width rows. With three or more they form rows of
 * two, ceil(n / 2) rows in all. Integer division can leave a few pixels unused at the right or
 * bottom edge.
 */
package com.zalvaza.himabu.call.customview

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import kotlin.math.ceil

/**
 * Up to two children are stacked vertically; more children are placed in a two-column grid,
 * where a trailing odd child spans the full width.
 */
class ConferenceLayout : ViewGroup {
    constructor(ctx: Context) : super(ctx) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {}

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if(childCount <= 2){
            // maxOf guards the division when there are no children; the loop then runs zero times.
            val h = (b - t) / maxOf(this.childCount, 1)
            var topViewStart = 0
            for (i in 0 until childCount ) {
                val view = getChildAt(i)
                val viewEnd = topViewStart + h
                // Coordinates are relative to this view, so every row starts at x = 0 and is r - l
                // wide.
                view.layout(0, topViewStart, r - l, viewEnd)
                topViewStart = viewEnd
            }
        }
        else{
            val w = r - l
            val childWidth = w / 2
            // Example: 5 children in 900 px give ceil(2.5) = 3 rows of 300 px each.
            val childHeight = (b - t) / ceil(childCount.toDouble() / 2).toInt()
            for (i in 0 until childCount) {
                val col = i % 2
                val row = i / 2

                val child = getChildAt(i)
                // Only the last child of an odd count reaches here; with 5 children that is index
                // 4 at row 2, col 0, stretched to the full width.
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

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
        if(childCount <= 2){
            // Uses the same split as onLayout, so each child's measured size matches the cell it
            // will later be laid out in.
            val h = measuredHeight / maxOf(this.childCount, 1)
            for (i in 0 until childCount) {
                getChildAt(i).measure(
                        MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
                )
            }
        }
        else{
            val w = measuredWidth / 2
            val h = measuredHeight / ceil(childCount.toDouble() / 2).toInt()
            for (i in 0 until childCount) {
                getChildAt(i).measure(
                        MeasureSpec.makeMeasureSpec(
                                if (i == childCount - 1 && childCount % 2 != 0) measuredWidth else w,
                                MeasureSpec.EXACTLY
                        ),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
                )
            }
        }
    }
}
