/*
 * Routes an image edit request to the activity's onImageEditClick handler.
 */
package com.zalvaza.himabu.post.create

class ImageEditRef(
  private val activity: CreatePostActivity) : (ImageViewModel) -> Unit {
  override fun invoke(model: ImageViewModel) = activity.onImageEditClick(model)
}
