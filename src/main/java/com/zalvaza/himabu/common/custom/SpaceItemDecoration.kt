/*
 * Adds a fixed dp gap after every item of a RecyclerView using a LinearLayoutManager (which
 * includes GridLayoutManager): below each item when vertical, to its right when horizontal.
 */
package com.zalvaza.himabu.common.custom

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.bralevio.android.utils.view.dpToPx

class SpaceItemDecoration(private val spacing: Float) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val layoutManager = parent.layoutManager
        val linearLayoutManager = if (layoutManager is LinearLayoutManager) layoutManager else null
        val context = view.context
        val realSpacing = context.dpToPx(spacing)

        val orientation = linearLayoutManager?.orientation
        // For any other layout manager, orientation is null, no branch matches and the item gets
        // no offset.
        when (orientation) {
            LinearLayoutManager.VERTICAL -> outRect.bottom = realSpacing
            LinearLayoutManager.HORIZONTAL -> outRect.right = realSpacing
        }
    }
}
