package com.zalvaza.himabu.post.timeline

import com.zalvaza.himabu.model.Survey
import com.zalvaza.himabu.post.customview.PostItemSurveyView

/**
 * Arguments pass through in order: view, survey, then the Long.
 */
internal class SurveyVoteClickRef(private val fragment: TimelineFragment) : (PostItemSurveyView, Survey, Long) -> Unit {
    override fun invoke(v: PostItemSurveyView, s: Survey, c: Long) {
        fragment.onSurveyVoteClick(v, s, c)
    }
}
