/*
 * Function value that hands each Post to the presenter's onPostReportedMessageClick rather than to
 * a fragment.
 */
package com.zalvaza.himabu.post.timeline

import com.zalvaza.himabu.model.Post

internal class ReportedClickRef(private val presenter: TimelineContract.TimelinePresenter) :
    (Post) -> Unit {
    override fun invoke(p1: Post) {
        presenter.onPostReportedMessageClick(p1)
    }
}
