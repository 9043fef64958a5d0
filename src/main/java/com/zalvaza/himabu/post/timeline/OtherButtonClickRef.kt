/*
 * Function value that passes each Post it receives to fragment.onOtherButtonClick, returning
 * nothing.
 */
package com.zalvaza.himabu.post.timeline

import com.zalvaza.himabu.model.Post

internal class OtherButtonClickRef(private val fragment: TimelineFragment) : (Post) -> Unit {
    override fun invoke(it: Post) {
        fragment.onOtherButtonClick(it)
    }
}
