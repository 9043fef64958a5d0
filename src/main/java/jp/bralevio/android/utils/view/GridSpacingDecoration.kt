/*
 * Draws filled separator rectangles over a RecyclerView's children after they are drawn. In
 * vertical mode a separator goes below each item, and in horizontal mode along its right edge.
 * Items for which hasNextItem returns false get none. Each draw pass first stores the span count
 * and adapter item count in fields, and the position helpers and hasNextItem compute from those
 * values, so they reflect the most recent pass.
 */
package jp.bralevio.android.utils.view

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

open class GridSpacingDecoration(
    private val color: Int,
    private val startSpacing: Float,
    private val spacing: Float = 0.0f,
    private val endSpacing: Float = 0.0f,
    private val horizontal: Boolean = false,
) : RecyclerView.ItemDecoration() {
    /**
     * Reused for every rectangle; its colour is reset at the start of each draw pass.
     */
    private val paint = Paint()
    private val bounds = Rect()

    private var spanCount = 1
    private var itemCount = 0

    private fun getColumn(position: Int) = position % spanCount

    private fun getRow(position: Int) = position / spanCount

    /**
     * Each column gets itemCount / spanCount positions, and the first itemCount % spanCount
     * columns get one more. With 7 items in 3 spans, column 0 holds positions 0, 3 and 6 (3
     * items), and columns 1 and 2 hold 2 each.
     */
    private fun getItemsInColumn(position: Int) =
        itemCount / spanCount + if (getColumn(position) < itemCount % spanCount) 1 else 0

    /**
     * With more than one span, a vertical grid skips the last row of each column. With 7 items in
     * 3 spans, position 4 (row 1 of a 2-item column) gets no separator, while position 3 (row 1 of
     * a 3-item column) does.
     */
    open fun hasNextItem(position: Int): Boolean {
        return if (spanCount > 1 && horizontal) {
            getColumn(position) < spanCount - 1
        } else if (spanCount > 1) {
            getRow(position) < getItemsInColumn(position) - 1
        } else {
            position < itemCount - 1
        }
    }

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(canvas, parent, state)

        // Must be set before any helper runs, since they divide by spanCount; layout managers
        // other than GridLayoutManager count as one span.
        spanCount = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1

        val startSpacingPx = parent.dpToPx(startSpacing)
        val spacingPx = parent.dpToPx(spacing)
        val endSpacingPx = parent.dpToPx(endSpacing)
        paint.color = parent.color(color)

        itemCount = parent.adapter?.itemCount ?: 0
        for (index in 0 until parent.childCount) {
            val view = parent.getChildAt(index)
            val position = parent.getChildAdapterPosition(view)
            val row = getRow(position)
            val column = getColumn(position)
            if (hasNextItem(position)) {
                val params = view.layoutParams as RecyclerView.LayoutParams
                if (horizontal) {
                    val itemsInColumn = getItemsInColumn(position)
                    // With clipToPadding the strip is clamped inside the padding, otherwise to the
                    // full width, so a partly scrolled-out child's separator stays within those
                    // limits.
                    val leftBounds = if (parent.clipToPadding) parent.paddingLeft else 0
                    val rightBounds =
                        parent.width - if (parent.clipToPadding) parent.paddingRight else 0
                    // The strip is startSpacingPx wide and ends at the right margin edge. Its top
                    // is inset by spacingPx on the first row, and its bottom by endSpacingPx on
                    // the last row of the column; a single span gets both insets.
                    bounds.set(
                        (view.right + params.rightMargin - startSpacingPx).coerceIn(
                            leftBounds,
                            rightBounds
                        ),
                        view.top + if (spanCount == 1 || row == 0) spacingPx else 0,
                        (view.right + params.rightMargin).coerceIn(leftBounds, rightBounds),
                        view.bottom - if (spanCount == 1 || row == itemsInColumn - 1) endSpacingPx else 0,
                    )
                } else {
                    val topBounds = if (parent.clipToPadding) parent.paddingTop else 0
                    val bottomBounds =
                        parent.height - if (parent.clipToPadding) parent.paddingBottom else 0
                    // The strip is startSpacingPx high and ends at the bottom margin edge. It is
                    // inset by spacingPx from the left in the first column and by endSpacingPx
                    // from the right in the last column.
                    bounds.set(
                        view.left + if (column == 0) spacingPx else 0,
                        (view.bottom + params.bottomMargin - startSpacingPx).coerceIn(
                            topBounds,
                            bottomBounds
                        ),
                        view.right - if (column == spanCount - 1) endSpacingPx else 0,
                        (view.bottom + params.bottomMargin).coerceIn(topBounds, bottomBounds),
                    )
                }
                canvas.drawRect(bounds, paint)
            }
        }
    }
}
