/*
 * Sends a media item removal to the activity's onImageRemoveClick handler.
 */
package com.zalvaza.himabu.post.create

class ImageRemoveRef(
  private val activity: CreatePostActivity) : (MediaViewModel) -> Unit {
  override fun invoke(model: MediaViewModel) = activity.onImageRemoveClick(model)
}
