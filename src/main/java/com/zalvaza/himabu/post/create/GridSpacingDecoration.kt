/*
 * Adds gaps around the items of a RecyclerView grid. Rows after the first get a top gap of
 * spacing. Each row's horizontal gaps are split between the edge and middle columns, worked out
 * from the parent's width.
 */
package com.zalvaza.himabu.post.create

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class GridSpacingDecoration(private val spacing: Int, private val spanCount: Int) : RecyclerView.ItemDecoration() {
  override fun getItemOffsets(
    outRect: Rect,
    view: View,
    parent: RecyclerView,
    state: RecyclerView.State
  ) {
    // Example with parent width 1000, spacing 10 and 3 spans: totalWidth is 980, usedWidth is 326
    // and spaceLeft is 333 - 326 = 7. Edge columns get 7 on their inner side, and the middle
    // column gets 3 on each side.
    val totalWidth = parent.width - spacing * (spanCount - 1f)
    val usedWidth = (totalWidth / spanCount).toInt()
    val spaceLeft = parent.width / spanCount - usedWidth

    val position = (view.layoutParams as RecyclerView.LayoutParams).viewAdapterPosition

    // Add top margin only for rows after the first
    outRect.top = if (position < spanCount) 0 else spacing

    when {
      isInFirstColumn(position) -> {
        outRect.left = 0
        outRect.right = spaceLeft
      }
      // A position whose successor divides evenly by spanCount is in the last column; with 3 spans
      // that is position 2, 5 and so on.
      isInFirstColumn(position + 1) -> {
        outRect.right = 0
        outRect.left = spaceLeft
      }
      else -> {
        outRect.right = (spaceLeft / 2f).toInt()
        outRect.left = outRect.right
      }
    }

    outRect.bottom = 0
  }

  private fun isInFirstColumn(position: Int): Boolean =
      position % spanCount == 0
}
