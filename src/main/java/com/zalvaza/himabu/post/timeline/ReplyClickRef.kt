/*
 * Function value that passes each Post it receives to fragment.onReplyClick.
 */
package com.zalvaza.himabu.post.timeline

import com.zalvaza.himabu.model.Post

internal class ReplyClickRef(private val fragment: TimelineFragment) : (Post) -> Unit {
    override fun invoke(it: Post) {
        fragment.onReplyClick(it)
    }
}
