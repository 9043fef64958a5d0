/*
 * Lets onRepostClick of a TimelineFragment be passed around as a (Post) -> Any? click handler
 * value.
 */
package com.zalvaza.himabu.post.timeline

import com.zalvaza.himabu.model.Post
import kotlin.jvm.internal.FunctionReference

/** 関数変数化 */
internal class RepostClickFunction(fragment: TimelineFragment) : FunctionReference(1, fragment), (Post) -> Any? {
    /**
     * The receiver is the fragment given to the constructor, so the cast holds and the Post is
     * forwarded unchanged.
     */
    override fun invoke(p1: Post) = (receiver as TimelineFragment).onRepostClick(p1)
    override fun getOwner() = TimelineFragment::class
    override val name: String get() = "onRepostClick"
    override fun getSignature() = "onRepostClick(Lcom/zalvaza/himabu/model/Post;)V"
}
