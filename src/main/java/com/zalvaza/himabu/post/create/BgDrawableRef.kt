/*
 * Turns the activity's getBgDrawable lookup into a function that maps an index to a
 * GradientPresetDrawable, or null when the activity has none for it.
 */
package com.zalvaza.himabu.post.create

import com.zalvaza.himabu.post.customview.GradientPresetDrawable

class BgDrawableRef(
  private val activity: CreatePostActivity) : (Int) -> GradientPresetDrawable? {
  override fun invoke(index: Int) = activity.getBgDrawable(index)
}
