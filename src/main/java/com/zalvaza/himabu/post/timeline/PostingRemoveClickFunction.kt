/*
 * Lets onPostingRemoveClick of a TimelineFragment be passed around as a (Post) -> Any? click
 * handler value.
 */
package com.zalvaza.himabu.post.timeline

import com.zalvaza.himabu.model.Post
import kotlin.jvm.internal.FunctionReference

/** 関数変数化 */
internal class PostingRemoveClickFunction(fragment: TimelineFragment) : FunctionReference(1, fragment), (Post) -> Any? {
    override fun invoke(p1: Post) = (receiver as TimelineFragment).onPostingRemoveClick(p1)
    override fun getOwner() = TimelineFragment::class
    override val name: String get() = "onPostingRemoveClick"
    /**
     * The descriptor has one Post parameter and a void return (V), so invoke yields Unit typed as
     * Any?.
     */
    override fun getSignature() = "onPostingRemoveClick(Lcom/zalvaza/himabu/model/Post;)V"
}
