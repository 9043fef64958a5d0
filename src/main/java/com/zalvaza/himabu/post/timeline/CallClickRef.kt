/*
 * Function value that passes each Post it receives to fragment.onCallClick.
 */
package com.zalvaza.himabu.post.timeline

import com.zalvaza.himabu.model.Post

internal class CallClickRef(private val fragment: TimelineFragment) : (Post) -> Unit {
    override fun invoke(it: Post) {
        fragment.onCallClick(it)
    }
}
