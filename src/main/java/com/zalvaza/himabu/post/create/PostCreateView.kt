/*
 * Declares what the post-create screen offers its presenter. This covers pickers for media,
 * images, camera, YouTube, mentions, emoji and backgrounds; the text field, tag bar, survey and
 * preview; and progress, alerts and closing. Through ErrorHandler and SurveyListener, the same
 * view also handles errors and survey events. Read-only members such as text, mediaCount,
 * maxMediaCount, surveyChoices and hostActivity let the presenter read screen state without
 * touching views.
 */
package com.zalvaza.himabu.post.create

import android.app.Activity
import androidx.annotation.StringRes
import com.zalvaza.himabu.base.ErrorHandler
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.model.PostTag
import com.zalvaza.himabu.model.Survey
import com.zalvaza.himabu.model.YoutubeItem
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.post.customview.PostCreateSurveyView

interface PostCreateView :
  ErrorHandler,
  PostCreateSurveyView.SurveyListener {

  fun showErrorCode(errorCode: Int)
  /**
   * Both duration bounds are in milliseconds; includeVideo decides whether videos are offered
   * alongside images.
   */
  fun openMediaPicker(maxCount: Int, minVideoDurationMillis: Int, maxVideoDurationMillis: Int, includeVideo: Boolean)
  fun openImagePicker(maxCount: Int)
  fun scrollToPosition(position: Int)
  fun setTitle2(title: String)
  fun finish2()
  fun openCamera()
  fun setPostButtonEnabled(isEnabled: Boolean)
  fun showYoutubeInput()
  fun showYoutubePreview(videoId: String, item: YoutubeItem)
  fun hideYoutubePreview()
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
   * Asks the screen whether mediaTotal items would still fit.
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
  fun setRecommendedTags(tags: List<PostTag>)
  fun clearRecommendedTags()
  fun showTagBar()
  fun hideTagBar()
  fun replaceText(text: String)
  fun showTextCount(text: String)
  fun highlightTextCount(isHighlighted: Boolean)
  fun showTextLimitError(isShown: Boolean)
  fun showCount(count: Int)
  fun showSharedGroup(group: Group)
  fun showRepostTarget(post: Post)
  fun hideMediaTools()
  fun hideBackgroundSelector()
  /**
   * Takes every preview value in one call: the selected position, the number of posts, the number
   * of selected images and whether sending is allowed.
   */
  fun setPreviewState(
    selectedPos: Int,
    postCount: Int,
    selectedImageCount: Int,
    isSendable: Boolean
  )

  /**
   * activeUser is the one choosing. previousMentions are those already chosen, and allMentions is
   * the full list to pick from.
   */
  fun showMentionPicker(
    activeUser: User,
    previousMentions: List<User>,
    allMentions: List<User>
  )

  fun showUserSuggestions(time: String, users: List<User>)
  fun dismissDialog()
  fun showReplyTarget(post: Post)
  fun showMentions(replyUserName: String, mentions: List<User>)
  /**
   * Hands over the current PostToolState so the tool bar can redraw from it.
   */
  fun updateTools(toolState: PostToolState)
  fun updateSurveyLayout()
  fun isSurveyValid(): Boolean
  fun isSurveyMultipleChoice(): Boolean
  fun clearFocus()
  val surveyChoices: List<Survey.Choices>
  /**
   * Gives the presenter an Activity without knowing the concrete view class.
   */
  val hostActivity: Activity

  fun showPreview()
  fun showBackgroundPicker()
  fun selectBackground(index: Int)
  fun selectedBackground(): Int
  /**
   * Lets the presenter check a background index before applying it; showVipAlert takes a string
   * resource for the message.
   */
  fun isVipBackground(index: Int): Boolean
  fun selectedFontSize(): Int
  /**
   * Opens image editing for the given file path.
   */
  fun editImage(filePath: String)
  fun showEmojiPicker()
  fun showVipAlert(@StringRes messageResId: Int)
  fun showCallUnavailableAlert()
  fun showDuplicatePostAlert()
  /**
   * Closes the screen; a non-null post goes back to the caller as JSON under "request_post".
   */
  fun finishWithPost(post: Post?)
}
