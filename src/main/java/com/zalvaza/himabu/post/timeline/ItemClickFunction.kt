/*
 * Lets onItemClick of a TimelineFragment be passed around as a (Post) -> Any? click handler value.
 */
package com.zalvaza.himabu.post.timeline

import com.zalvaza.himabu.model.Post
import kotlin.jvm.internal.FunctionReference

/** 関数変数化 */
internal class ItemClickFunction(fragment: TimelineFragment) : FunctionReference(1, fragment), (Post) -> Any? {
    override fun invoke(p1: Post) = (receiver as TimelineFragment).onItemClick(p1)
    override fun getOwner() = TimelineFragment::class
    /**
     * Owner, name and signature describe the referenced method for Kotlin reflection, so they must
     * keep matching the real method.
     */
    override val name: String get() = "onItemClick"
    override fun getSignature() = "onItemClick(Lcom/zalvaza/himabu/model/Post;)V"
}
