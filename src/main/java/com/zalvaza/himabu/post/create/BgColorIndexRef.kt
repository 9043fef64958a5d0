/*
 * Adapts the activity's isBgColorIndex check into a reusable (Int) -> Boolean function object.
 */
package com.zalvaza.himabu.post.create

class BgColorIndexRef(private val activity: CreatePostActivity) : (Int) -> Boolean {
  override fun invoke(index: Int) = activity.isBgColorIndex(index)
}
