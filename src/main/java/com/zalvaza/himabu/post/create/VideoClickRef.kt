/*
 * Forwards a tapped video item to the activity's onVideoClick handler.
 */
package com.zalvaza.himabu.post.create

class VideoClickRef(
  private val activity: CreatePostActivity) : (VideoViewModel) -> Unit {
  override fun invoke(model: VideoViewModel) = activity.onVideoClick(model)
}
