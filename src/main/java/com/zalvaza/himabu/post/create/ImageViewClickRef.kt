/*
 * Passes a tapped image to the presenter's openImage method for opening.
 */
package com.zalvaza.himabu.post.create

class ImageViewClickRef(
  private val presenter: PostCreatePresenter) : (ImageViewModel) -> Unit {
  override fun invoke(model: ImageViewModel) = presenter.openImage(model)

}
