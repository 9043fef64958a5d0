/*
 * Lets onReplyClick of a TimelineFragment be passed around as a (Post) -> Any? click handler
 * value.
 */
package com.zalvaza.himabu.post.timeline

import com.zalvaza.himabu.model.Post
import kotlin.jvm.internal.FunctionReference

/** 関数変数化 */
internal class ReplyClickFunction(fragment: TimelineFragment) : FunctionReference(1, fragment), (Post) -> Any? {
    override fun invoke(p1: Post) = (receiver as TimelineFragment).onReplyClick(p1)
    override fun getOwner() = TimelineFragment::class
    override val name: String get() = "onReplyClick"
    /**
     * The descriptor lists one Post parameter and a void return, matching arity 1 and the
     * single-argument invoke.
     */
    override fun getSignature() = "onReplyClick(Lcom/zalvaza/himabu/model/Post;)V"
}
