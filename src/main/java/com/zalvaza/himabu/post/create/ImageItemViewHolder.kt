/*
 * Binds one picked image in the post-create grid. bindItem loads the thumbnail from the view
 * model's file path. onAttach sizes the item and binds three image views to separate callbacks for
 * viewing, removing and editing that image. matches lets the adapter route only ImageViewModel
 * items here.
 */
package com.zalvaza.himabu.post.create

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.util.loadImageFromUrl
import jp.bralevio.android.utils.view.ItemBinding

class ImageItemViewHolder(
    private val onImageClick: (ImageViewModel) -> Unit,
    private val onRemoveClick: (ImageViewModel) -> Unit,
    private val onEditClick: (ImageViewModel) -> Unit
) : ItemBinding<ImageViewModel>(R.layout.item_post_create_image) {

  override fun matches(item: Any): Boolean = item is ImageViewModel

  override fun bindItem(viewModel: ImageViewModel) {
    val thumbImage = itemView.findViewById<ImageView>(ViewIdResources.imageView)
    thumbImage.loadImageFromUrl(viewModel.filePath)
  }

  override fun onAttach() {
    // Runs on every attach and forces full width and content height, so the item fills its grid
    // cell whatever layout params it arrived with.
    val gridLayoutParams = (itemView.layoutParams as RecyclerView.LayoutParams)
    gridLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
    gridLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
    itemView.layoutParams = gridLayoutParams

    // Each of the three views gets its own callback, so a tap on the remove or edit icon reaches
    // only onRemoveClick or onEditClick.
    val thumbImage = itemView.findViewById<ImageView>(ViewIdResources.imageView)
    bindClick(thumbImage, onImageClick)
    val deleteImage = itemView.findViewById<ImageView>(ViewIdResources.imageRemove)
    bindClick(deleteImage, onRemoveClick)
    val editImage = itemView.findViewById<ImageView>(ViewIdResources.imageEdit)
    bindClick(editImage, onEditClick)
  }

}
