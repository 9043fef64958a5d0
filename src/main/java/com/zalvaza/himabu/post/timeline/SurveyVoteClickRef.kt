/*
 * Function value taking a SurveyView, a Survey and a Long, and forwarding all three unchanged and
 * in the same order to fragment.onSurveyVoteClick.
 */
package com.zalvaza.himabu.post.timeline

import com.zalvaza.himabu.model.Survey
import com.zalvaza.himabu.post.customview.SurveyView

internal class SurveyVoteClickRef(private val fragment: TimelineFragment) : (SurveyView, Survey, Long) -> Unit {
    override fun invoke(v: SurveyView, s: Survey, c: Long) {
        fragment.onSurveyVoteClick(v, s, c)
    }
}
