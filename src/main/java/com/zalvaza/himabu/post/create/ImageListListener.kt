/*
 * User and lifecycle events of the image list screen; ImageListPresenter turns them into list
 * changes and view updates.
 */
package com.zalvaza.himabu.post.create

import com.zalvaza.himabu.util.ImagePicker

interface ImageListListener {
  fun onStart()
  fun onImageTapped(image: ImageViewModel)
  fun onCancel()
  fun onImageDeleted(image: ImageViewModel)
  fun onImageEdited(image: ImageViewModel)
  fun onMediaReceived(data: ImagePicker.PickResult)
  fun onBackPressed()
  fun onAddImages()
}
