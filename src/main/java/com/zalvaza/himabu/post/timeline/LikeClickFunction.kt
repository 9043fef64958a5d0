package com.zalvaza.himabu.post.timeline

import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.post.viewholder.PostItemViewHolder
import kotlin.jvm.internal.FunctionReference

/** 関数変数化 */
internal class LikeClickFunction(fragment: TimelineFragment) : FunctionReference(2, fragment), (Post, PostItemViewHolder) -> Any? {
    /**
     * Arity 2 matches Post then PostItemViewHolder; the descriptor lists both class paths in this same
     * parameter order.
     */
    override fun invoke(p1: Post, p2: PostItemViewHolder) = (receiver as TimelineFragment).onLikeClick(p1, p2)
    override fun getOwner() = TimelineFragment::class
    override val name: String get() = "onLikeClick"
    override fun getSignature() = "onLikeClick(Lcom/zalvaza/himabu/model/Post;Lcom/zalvaza/himabu/post/viewholder/PostItemViewHolder;)V"
}
