/*
 * Function value that passes each Post it receives to fragment.onPostingRemoveClick, returning
 * nothing.
 */
package com.zalvaza.himabu.post.timeline

import com.zalvaza.himabu.model.Post

internal class PostingRemoveRef(private val fragment: TimelineFragment) : (Post) -> Unit {
    override fun invoke(it: Post) {
        fragment.onPostingRemoveClick(it)
    }
}
