/*
 * Lets isPostReportedMessageVisible of a TimelineContract.TimelinePresenter be passed around as a
 * (Post) -> Any? value.
 */
package com.zalvaza.himabu.post.timeline

import com.zalvaza.himabu.model.Post
import kotlin.jvm.internal.FunctionReference

/** 関数変数化 */
internal class ReportedMessageVisibleFunction(presenter: TimelineContract.TimelinePresenter) :
    FunctionReference(1, presenter), (Post) -> Any? {

    override fun invoke(p1: Post) = (receiver as TimelineContract.TimelinePresenter).isPostReportedMessageVisible(p1)
    override fun getOwner() = TimelineContract.TimelinePresenter::class
    override val name: String get() = "isPostReportedMessageVisible"
    /**
     * Z marks a Boolean return, so invoke hands back the presenter's Boolean answer boxed as Any?
     * rather than Unit.
     */
    override fun getSignature() = "isPostReportedMessageVisible(Lcom/zalvaza/himabu/model/Post;)Z"
}
