package com.zalvaza.himabu.post.create

import android.content.Intent
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.model.PostTag
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.util.ImagePicker

/**
 * Contract the post-create screen calls into. PostPreviewTouchHandler calls onPreviewTapped when a
 * press on the send button is released inside it.
 */
interface PostCreatePresenter {
  // view callback
  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
  fun onPageSelected(position: Int)
  fun onMediaPicked(media: ImagePicker.PickResult)
  fun onMediaClicked(media: MediaViewModel)
  fun onImageClicked(image: ImageViewModel)
  fun onImageRemoved(media: ImageViewModel)
  fun addTag(tag: PostTag)
  /**
   * scheduleCalendar is nullable, so implementations must accept a null value. postText and images
   * are both Post.
   */
  fun submitPost(
    post: Group,
    postText: Post,
    images: Post,
    scheduleCalendar: Long?,
    isDraft: Boolean
  )
  fun onOptionSelected(id: Int)
  fun onStart()
  fun loadDraft()
  fun onDraftSaved()
  fun onPreviewTapped()
  fun onPostSubmitted()
  fun onEmojiClicked()
  fun onMentionClicked()
  fun onGroupClicked()
  fun onPollClicked()
  fun onLocationClicked()
  fun onTagClicked()
  fun isPostable(): Boolean
  fun onCameraClicked()
  fun onSurveyClicked()
  fun onVoiceCallClicked()
  fun onVideoCallClicked()
  fun onYoutubeClicked()
  fun setMedia(media: List<MediaViewModel>)
  fun setMentionedUsers(users: List<User>)
  fun showSendProgress()
  /**
   * Answers per tool. PostToolState keeps the matching enabled flag per PostTool.
   */
  fun isToolEnabled(tool: PostTool): Boolean
  fun hideKeyboard()
  fun finishScreen()
  fun showError()
  fun clearForm()
  fun isSendEnabled(): Boolean
}
