/*
 * Reserves row 0 for a static header when headerLayout is non-zero and passes attach, detach and
 * recycle events on to BindableViewHolder holders. Subclasses shift their positions by headerCount
 * and create every holder except the header's, because onCreateViewHolder throws for any other
 * type.
 */
package com.zalvaza.himabu.feed.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalvaza.himabu.base.BindableViewHolder

/**
 * Extension of [RecyclerView.Adapter] which supports adding a single view to an adapter
 */
abstract class HeaderAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * Int.MIN_VALUE keeps the header type apart from 0, which marks ordinary rows.
         */
        private const val VIEW_TYPE_HEADER = Int.MIN_VALUE
    }

    /**
     * 0 means no header; any other value is the layout that HeaderViewHolder inflates.
     */
    open val headerLayout = 0

    val headerCount: Int
        get() = if (hasHeader) 1 else 0

    val hasHeader: Boolean
        get() = headerLayout != 0

    /**
     * Every row except the header gets 0, so subclasses take 0 to mean a row they must type
     * themselves.
     */
    override fun getItemViewType(position: Int): Int =
            if (hasHeader && position == 0) {
                VIEW_TYPE_HEADER
            } else {
                0
            }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder is BindableViewHolder<*>) {
            holder.onViewAttached()
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is BindableViewHolder<*>) {
            holder.onViewDetached()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            when (viewType) {
                // Any type other than the header lands in the throwing branch unless a subclass
                // handles it first.
                VIEW_TYPE_HEADER -> HeaderViewHolder(parent)
                else -> throw IllegalArgumentException("View type $viewType must be created by the subclass")
            }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is BindableViewHolder<*>) {
            holder.onRecycled()
        }
    }

    /**
     * Inner, so it reads headerLayout from the adapter that creates it.
     */
    inner class HeaderViewHolder(parent: ViewGroup) : BindableViewHolder<Any>(headerLayout, parent) {

        /**
         * The header is a static layout, so there is nothing to bind.
         */
        override fun bindItem(item: Any) {

        }
    }
}
