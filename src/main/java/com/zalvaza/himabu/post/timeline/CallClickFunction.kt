/*
 * Lets onCallClick of a TimelineFragment be passed around as a (Post) -> Any? click handler value.
 */
package com.zalvaza.himabu.post.timeline

import com.zalvaza.himabu.model.Post
import kotlin.jvm.internal.FunctionReference

/** 関数変数化 */
internal class CallClickFunction(fragment: TimelineFragment) : FunctionReference(1, fragment), (Post) -> Any? {
    override fun invoke(p1: Post) = (receiver as TimelineFragment).onCallClick(p1)
    override fun getOwner() = TimelineFragment::class
    override val name: String get() = "onCallClick"
    /**
     * The descriptor names one Post parameter and a void return, matching the arity 1 given to
     * FunctionReference.
     */
    override fun getSignature() = "onCallClick(Lcom/zalvaza/himabu/model/Post;)V"
}
