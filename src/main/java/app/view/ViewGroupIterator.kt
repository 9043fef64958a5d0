package app.view

import android.view.View
import android.view.ViewGroup

// An iterator for accessing the child views of a view group.
class ViewGroupIterator(
    private val group: ViewGroup
) : MutableIterator<View> {

    private var index = 0

    override fun hasNext() = index < group.childCount

    override fun remove() = group.removeViewAt(--index)

    override fun next(): View = group.getChildAt(index++)
        ?: throw IndexOutOfBoundsException()
}
