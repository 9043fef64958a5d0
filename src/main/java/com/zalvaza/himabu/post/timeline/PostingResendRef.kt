/*
 * Function value that passes each Post it receives to fragment.onPostingResendClick, returning
 * nothing.
 */
package com.zalvaza.himabu.post.timeline

import com.zalvaza.himabu.model.Post

internal class PostingResendRef(private val fragment: TimelineFragment) : (Post) -> Unit {
    override fun invoke(it: Post) {
        fragment.onPostingResendClick(it)
    }
}
