/*
 * Lets onPostReportedMessageClick of a TimelineContract.TimelinePresenter be passed around as a
 * (Post) -> Any? value.
 */
package com.zalvaza.himabu.post.timeline

import com.zalvaza.himabu.model.Post
import kotlin.jvm.internal.FunctionReference

/** 関数変数化 */
internal class ReportedMessageClickFunction(presenter: TimelineContract.TimelinePresenter) :
    FunctionReference(1, presenter), (Post) -> Any? {

    /**
     * Here the receiver holds the presenter given to the constructor, not a fragment, so the cast
     * and the owner both name TimelinePresenter.
     */
    override fun invoke(p1: Post) = (receiver as TimelineContract.TimelinePresenter).onPostReportedMessageClick(p1)
    override fun getOwner() = TimelineContract.TimelinePresenter::class
    override val name: String get() = "onPostReportedMessageClick"
    override fun getSignature() = "onPostReportedMessageClick(Lcom/zalvaza/himabu/model/Post;)V"
}
