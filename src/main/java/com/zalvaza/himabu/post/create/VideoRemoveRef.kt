/*
 * Hands a media item removal to the activity's onVideoRemoveClick handler.
 */
package com.zalvaza.himabu.post.create

class VideoRemoveRef(
  private val activity: CreatePostActivity) : (MediaViewModel) -> Unit {
  override fun invoke(model: MediaViewModel) {
    activity.onVideoRemoveClick(model)
  }
}
