/*
 * Base RecyclerView view holder that remembers the last item given to bind and passes it to the
 * subclass's bindItem. The attach, detach and recycle hooks are empty and marked CallSuper, so
 * overrides must call up.
 */
package com.zalvaza.himabu.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer

abstract class BindableViewHolder<T : Any>(view: View)
    : RecyclerView.ViewHolder(view), LayoutContainer {

    override val containerView: View = itemView
    protected val context = containerView.context
    protected val resources = itemView.resources

    private var boundItem: T? = null
    protected val item: T? get() = boundItem

    constructor(@LayoutRes layoutRes: Int, parent: ViewGroup)
            : this(LayoutInflater.from(parent.context)
            .inflate(layoutRes, parent, false))

    /**
     * A null item is ignored, so the earlier item stays bound and bindItem does not run.
     */
    fun bind(item: Any?) {
        (item as? T)?.let {
            boundItem = it
            bindItem(it)
        }
    }

    @CallSuper
    open fun onViewAttached() {
    }

    @CallSuper
    open fun onViewDetached() {
    }

    @CallSuper
    open fun onRecycled() {
    }

    protected abstract fun bindItem(item: T)
}
