/*
 * Exposes a view group's children as a lazy sequence, with a new ViewGroupIterator for each
 * iteration.
 */
package app.view

import android.view.View
import android.view.ViewGroup

val ViewGroup.children: Sequence<View>
    get() = object : Sequence<View> {
        override fun iterator(): Iterator<View> = childIterator(this@children)
    }

fun childIterator(viewGroup: ViewGroup): MutableIterator<View> = ViewGroupIterator(viewGroup)
