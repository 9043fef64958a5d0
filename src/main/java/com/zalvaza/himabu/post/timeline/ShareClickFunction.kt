/*
 * Lets onShareClick of a TimelineFragment be passed around as a (Post) -> Any? click handler
 * value.
 */
package com.zalvaza.himabu.post.timeline

import com.zalvaza.himabu.model.Post
import kotlin.jvm.internal.FunctionReference

/** 関数変数化 */
internal class ShareClickFunction(fragment: TimelineFragment) : FunctionReference(1, fragment), (Post) -> Any? {
    override fun invoke(p1: Post) = (receiver as TimelineFragment).onShareClick(p1)
    override fun getOwner() = TimelineFragment::class
    override val name: String get() = "onShareClick"
    /**
     * The arity, the name and this descriptor must stay consistent with the fragment's real
     * onShareClick method.
     */
    override fun getSignature() = "onShareClick(Lcom/zalvaza/himabu/model/Post;)V"
}
