package com.zalvaza.himabu.post.create

import android.app.Activity
import com.zalvaza.himabu.base.ErrorHandler
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.model.PostTag
import com.zalvaza.himabu.model.Survey
import com.zalvaza.himabu.model.YoutubeItem
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.post.customview.PostCreateSurveyView

/**
 * Extends ErrorHandler and PostCreateSurveyView.SurveyListener, so any implementation also
 * receives the survey callbacks.
 */
interface PostCreateView :
  ErrorHandler,
  PostCreateSurveyView.SurveyListener {

  fun showErrorCode(errorCode: Int)
  fun showMediaPicker()
  fun scrollToPosition(position: Int)
  fun setTitle2(title: String)
  fun finish2()
  fun showCamera()
  fun setSendable(isSendable: Boolean)
  fun showYoutubeInput()
  fun showYoutubeLink(url: String, item: YoutubeItem)
  fun hideSurvey()
  fun showSurvey()
  fun showProgress()
  fun hideProgress()
  fun appendText(string: String)
  fun focusText()
  fun clearText()
  val text: String
  fun hasText(): Boolean
  fun focusTitle()
  val mediaCount: Int
  /**
   * Takes the total that would result, so the view can compare it against maxMediaCount.
   */
  fun canAddMedia(mediaTotal: Int): Boolean
  fun showMedia(items: List<MediaViewModel>)
  fun editPost(post: Post)
  fun showDraft(post: Post)
  fun setEnabledState(isEnabled: Boolean)
  fun setLoading(isLoading: Boolean)
  fun showSuccess()
  fun showErrorMessage(message: String)
  fun hideProgressDialog()
  val maxMediaCount: Int
  fun showTags(tags: List<PostTag>)
  fun showCount(count: Int)
  fun setGroup(group: Group)
  /**
   * Pushes the whole preview state in one call, so the view can set the selection, counts and the
   * send button together.
   */
  fun setPreviewState(
    selectedPos: Int,
    postCount: Int,
    selectedImageCount: Int,
    isSendable: Boolean
  )

  fun showMentions(
    activeUser: User,
    previousMentions: List<User>,
    allMentions: List<User>
  )

  fun showUserSuggestions(time: String, users: List<User>)
  fun dismissDialog()
  fun showPost(post: Post)
  /**
   * Receives the PostToolState object itself rather than flags, so the view reads availability and
   * enabled state from it.
   */
  fun setToolState(toolState: PostToolState)
  fun clearFocus()
  val surveyChoices: List<Survey.Choices>
  /**
   * Named activity2 as it stands; gives the presenter an Activity without knowing the concrete
   * view class.
   */
  val activity2: Activity

  fun showPreview()
}
