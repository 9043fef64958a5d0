package com.zalvaza.himabu.post.customview

import io.reactivex.functions.Consumer

/**
 * Reacts to survey input changes by notifying the change to the
 * [PostCreateSurveyView.SurveyListener].
 */
internal class SurveyInputConsumer(private val surveyItem: PostCreateSurveyView.SurveyAnswerView) :
    Consumer<CharSequence> {
  /**
   * The text itself is ignored; only the fact of a change is reported. Nothing happens when the
   * view's context does not implement SurveyListener.
   */
  override fun accept(charSequence: CharSequence) {
    (surveyItem.context as? PostCreateSurveyView.SurveyListener)?.onSurveyChanged()
  }
}
