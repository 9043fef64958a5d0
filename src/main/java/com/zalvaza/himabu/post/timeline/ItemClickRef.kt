/*
 * Function value that passes each Post it receives to fragment.onItemClick.
 */
package com.zalvaza.himabu.post.timeline

import com.zalvaza.himabu.model.Post

internal class ItemClickRef(private val fragment: TimelineFragment) : (Post) -> Unit {
    override fun invoke(it: Post) {
        fragment.onItemClick(it)
    }
}
