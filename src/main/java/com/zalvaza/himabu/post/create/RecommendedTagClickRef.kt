/*
 * Relays a tap on a recommended tag to the presenter's onRecommendedTagClicked handler.
 */
package com.zalvaza.himabu.post.create

import com.zalvaza.himabu.model.PostTag

class RecommendedTagClickRef(
  private val presenter: PostCreatePresenter) : (PostTag) -> Unit {
  override fun invoke(tag: PostTag) = presenter.onRecommendedTagClicked(tag)
}
