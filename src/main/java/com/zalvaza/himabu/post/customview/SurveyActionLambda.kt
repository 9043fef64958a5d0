package com.zalvaza.himabu.post.customview

/**
 * Performs an action on the [surveyItem]. If the action is
 * [PostCreateSurveyView.ButtonAction.ADD], a new survey answer is added. Otherwise,
 * the current [surveyItem] is removed. Then, notifies the
 * [PostCreateSurveyView.SurveyListener] of the change to the survey answer list.
 */
internal class SurveyActionLambda(private val surveyItem: PostCreateSurveyView.SurveyAnswerView) :
    () -> Unit {
  override fun invoke(): Unit = performAction()

  /**
   * The listener is notified only after the answer list has changed, so it sees the updated list.
   */
  private fun performAction() {
    // Any action other than ADD removes the answer at this item's index.
    when (surveyItem.action) {
      PostCreateSurveyView.ButtonAction.ADD -> surveyItem.surveyView.appendAnswerRow()
      else -> surveyItem.surveyView.removeAnswerAt(surveyItem.index)
    }
    (surveyItem.context as? PostCreateSurveyView.SurveyListener)?.onSurveyChanged()
  }
}
