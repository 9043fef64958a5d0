/*
 * Lets onPostingResendClick of a TimelineFragment be passed around as a (Post) -> Any? click
 * handler value.
 */
package com.zalvaza.himabu.post.timeline

import com.zalvaza.himabu.model.Post
import kotlin.jvm.internal.FunctionReference

/** 関数変数化 */
internal class PostingResendClickFunction(fragment: TimelineFragment) : FunctionReference(1, fragment), (Post) -> Any? {
    /**
     * The call goes to the fragment passed to the constructor, which is read back from
     * FunctionReference's receiver.
     */
    override fun invoke(p1: Post) = (receiver as TimelineFragment).onPostingResendClick(p1)
    override fun getOwner() = TimelineFragment::class
    override val name: String get() = "onPostingResendClick"
    override fun getSignature() = "onPostingResendClick(Lcom/zalvaza/himabu/model/Post;)V"
}
