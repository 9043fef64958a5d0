/*
 * Screen operations that ImageListPresenter calls. As a VoidCallback, the view is also invoked
 * after onStart has shown the images.
 */
package com.zalvaza.himabu.post.create

import com.zalvaza.himabu.base.VoidCallback

interface ImageListView : VoidCallback {
  fun showImages(viewModels: List<ImageViewModel>)
  fun showLoading()
  fun showRemaining(remaining: Int)
  fun showTitle(title: String)
  fun finishPicking()
  fun setAddEnabled(isEnabled: Boolean)
  fun returnImages(viewModels: List<ImageViewModel>)
  fun hideLoading()
}
