/*
 * Function value taking a Post and its PostItemViewHolder, passing both unchanged and in the same
 * order to fragment.onLikeClick.
 */
package com.zalvaza.himabu.post.timeline

import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.post.viewholder.PostItemViewHolder

internal class LikeClickRef(private val fragment: TimelineFragment) :
    (Post, PostItemViewHolder) -> Unit {
    override fun invoke(p1: Post, p2: PostItemViewHolder) {
        fragment.onLikeClick(p1, p2)
    }
}
