package com.zalvaza.himabu.post.create

import android.content.Intent
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.model.PostTag
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.util.ImagePicker

/**
 * Contract the post-create screen calls into. PostPreviewTouchHandler calls submit when a press on
 * the send button is released inside it.
 */
interface PostCreatePresenter {
  // view callback
  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
  fun onSelectionChanged(position: Int)
  fun onMediaPicked(mediaFilePaths: ImagePicker.PickResult)
  fun removeMedia(media: MediaViewModel)
  fun openImage(image: ImageViewModel)
  fun editImage(image: ImageViewModel)
  fun onRecommendedTagClicked(recommendTag: PostTag)
  /**
   * Must run before any other call: it picks the tools for a group share, a reply, a repost or a
   * plain post.
   */
  fun setUp(
    group: Group?,
    replyTo: Post?,
    repost: Post?,
    groupId: Long?,
    postInBackground: Boolean
  )
  fun onBackgroundSelected(index: Int)
  fun onTextChanged()
  fun loadRecommendedTags()
  fun openTagSearch()
  fun submit()
  fun showSelectedImages()
  fun onEmojiClicked()
  fun openMentionPicker()
  fun onBackgroundClicked()
  fun addSurvey()
  fun removeSurvey()
  fun onSurveyChanged()
  fun isReply(): Boolean
  fun onCameraClicked()
  fun pickMedia()
  fun toggleVoiceCall()
  fun toggleVideoCall()
  fun openYoutubePicker()
  fun onMediaChanged(media: List<MediaViewModel>)
  fun onMentionsSelected(users: List<User>)
  fun removeYoutube()
  /**
   * Answers per tool. PostToolState keeps the matching enabled flag per PostTool.
   */
  fun isToolSelected(tool: PostTool): Boolean
  fun openYoutube()
  fun onVipClicked()
  fun deleteVideos()
  fun isRepost(): Boolean
}
