/*
 * Lets showCallListDialog of a TimelineFragment be passed around as a (Post) -> Any? function
 * value.
 */
package com.zalvaza.himabu.post.timeline

import com.zalvaza.himabu.model.Post
import kotlin.jvm.internal.FunctionReference

/** 関数変数化 */
internal class CallListDialogFunction(fragment: TimelineFragment) :
    FunctionReference(1, fragment), (Post) -> Any? {

    /**
     * Each call forwards the Post straight to the fragment given at construction; nothing is
     * stored between calls.
     */
    override fun invoke(p1: Post) = (receiver as TimelineFragment).showCallListDialog(p1)
    override fun getOwner() = TimelineFragment::class
    override val name: String get() = "showCallListDialog"
    override fun getSignature() = "showCallListDialog(Lcom/zalvaza/himabu/model/Post;)V"
}
