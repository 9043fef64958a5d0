/*
 * Function value that passes each Post it receives to fragment.onRepostClick.
 */
package com.zalvaza.himabu.post.timeline

import com.zalvaza.himabu.model.Post

internal class RepostClickRef(private val fragment: TimelineFragment) : (Post) -> Unit {
    override fun invoke(it: Post) {
        fragment.onRepostClick(it)
    }
}
