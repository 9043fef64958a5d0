/*
 * Lets onOtherButtonClick of a TimelineFragment be passed around as a (Post) -> Any? click handler
 * value.
 */
package com.zalvaza.himabu.post.timeline

import com.zalvaza.himabu.model.Post
import kotlin.jvm.internal.FunctionReference

/** 関数変数化 */
internal class OtherButtonClickFunction(fragment: TimelineFragment) : FunctionReference(1, fragment), (Post) -> Any? {
    /**
     * The Post is passed on as it is, and all of the behaviour lives in the fragment's
     * onOtherButtonClick.
     */
    override fun invoke(p1: Post) = (receiver as TimelineFragment).onOtherButtonClick(p1)
    override fun getOwner() = TimelineFragment::class
    override val name: String get() = "onOtherButtonClick"
    override fun getSignature() = "onOtherButtonClick(Lcom/zalvaza/himabu/model/Post;)V"
}
