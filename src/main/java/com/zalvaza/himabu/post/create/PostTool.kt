/*
 * Tools the post-create screen can toggle; PostToolState tracks their availability.
 */
package com.zalvaza.himabu.post.create

enum class PostTool {
  CAMERA,
  YOUTUBE,
  SURVEY,
  VOICE_CALL,
  VIDEO_CALL,
}
