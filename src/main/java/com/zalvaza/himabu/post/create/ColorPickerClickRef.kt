/*
 * Forwards a chosen background index to the presenter's onBackgroundSelected handler.
 */
package com.zalvaza.himabu.post.create

class ColorPickerClickRef(private val presenter: PostCreatePresenter) : (Int) -> Unit {
  override fun invoke(index: Int) = presenter.onBackgroundSelected(index)
}
