/*
 * Holds the list of picked images and drives ImageListView. Each change re-shows the list and
 * allows adding only while fewer than nine images are held. Pick results either append or, after
 * onImageEdited has chosen a slot, replace that slot. Deleting and going back hand the current
 * list to returnImages.
 */
package com.zalvaza.himabu.post.create

import com.zalvaza.himabu.navigation.Navigator
import com.zalvaza.himabu.util.ImagePicker

class ImageListPresenter(
    private val navigator: Navigator,
    private var viewModels: List<ImageViewModel>,
    private val view: ImageListView
): ImageListListener {

  /**
   * Slot to replace with the next pick. It is set by onImageEdited and cleared after every pick
   * result, so later picks append again.
   */
  private var selectedIndex: Int? = null

  companion object {}

  private fun refreshView() {
    view.showImages(viewModels)
    view.setAddEnabled(canAddMore())
  }

  override fun onStart() {
    refreshView()
    view.invoke()
  }

  override fun onImageTapped(viewModel: ImageViewModel) {
    navigator.openImageViewer(viewModels.map { it.filePath }, viewModels.indexOf(viewModel))
  }

  override fun onCancel() {
    view.finishPicking()
  }

  override fun onImageDeleted(viewModel: ImageViewModel) {
    viewModels -= viewModel
    view.showImages(viewModels)
    view.setAddEnabled(canAddMore())
    // After a delete, the list is handed back only when four or fewer images remain.
    if (viewModels.size <= 4) {
      view.returnImages(viewModels)
    }
  }

  override fun onImageEdited(viewModel: ImageViewModel) {
    selectedIndex = viewModels.indexOf(viewModel)
    view.showTitle(viewModel.filePath)
  }

  override fun onMediaReceived(data: ImagePicker.PickResult) {
    // Throws IllegalStateException if the picker returned any videos, because this list holds
    // images only.
    check(data.videoPaths.isEmpty()) { "unsupported" }
    if (data.imagePaths.isNotEmpty()) {
      val newImages = data.imagePaths.map(::ImageViewModel)
      applyNewImages(newImages)
      view.hideLoading()
    } else {
      view.hideLoading()
    }

    selectedIndex = null
  }

  override fun onBackPressed() {
    view.returnImages(viewModels)
  }

  override fun onAddImages() {
    view.showLoading()
    // Example: with 6 images held, showRemaining receives 3.
    view.showRemaining(9 - viewModels.size)
  }

  private fun canAddMore(): Boolean = viewModels.size < 9

  private fun applyNewImages(newImages: List<ImageViewModel>) {
    check(newImages.isNotEmpty())

    if (selectedIndex != null) {
      // While editing, only the selected slot changes and takes the last picked image; any other
      // picked images are dropped.
      viewModels = viewModels.mapIndexed { index, viewModel ->
        if (selectedIndex == index) {
          newImages.last()
        } else {
          viewModel
        }
      }
      refreshView()
    } else {
      viewModels += newImages
      refreshView()
    }
  }
}
