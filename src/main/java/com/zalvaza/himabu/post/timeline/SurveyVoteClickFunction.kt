/*
 * Lets onSurveyVoteClick of a TimelineFragment be passed around as a three-argument function
 * taking a SurveyView, a Survey and a Long.
 */
package com.zalvaza.himabu.post.timeline

import com.zalvaza.himabu.model.Survey
import com.zalvaza.himabu.post.customview.SurveyView
import kotlin.jvm.internal.FunctionReference

/** 関数変数化 */
internal class SurveyVoteClickFunction(fragment: TimelineFragment) :
    FunctionReference(3, fragment), (SurveyView, Survey, Long) -> Any? {

    override fun invoke(p1: SurveyView, p2: Survey, p3: Long) =
        (receiver as TimelineFragment).onSurveyVoteClick(p1, p2, p3)

    override fun getOwner() = TimelineFragment::class
    override val name: String get() = "onSurveyVoteClick"
    /**
     * Arity 3 matches these three parameters; J is the JVM descriptor for the Long argument and V
     * marks a void return.
     */
    override fun getSignature() =
        "onSurveyVoteClick(Lcom/zalvaza/himabu/post/customview/SurveyView;Lcom/zalvaza/himabu/model/Survey;J)V"
}
