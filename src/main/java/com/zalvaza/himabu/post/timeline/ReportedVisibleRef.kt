/*
 * Predicate on a Post that returns whatever presenter.isPostReportedMessageVisible reports for
 * that same Post.
 */
package com.zalvaza.himabu.post.timeline

import com.zalvaza.himabu.model.Post

internal class ReportedVisibleRef(private val presenter: TimelineContract.TimelinePresenter) :
    (Post) -> Boolean {
    override fun invoke(p1: Post): Boolean {
        return presenter.isPostReportedMessageVisible(p1)
    }
}
