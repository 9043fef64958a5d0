/*
 * Binds a grid tile that shows a thumbnail with a count. bindItem loads the image from the view
 * model's file path and writes the count, and onAttach sends taps on the thumbnail to onClick.
 * matches lets the adapter route only ImageCounterViewModel items here.
 */
package com.zalvaza.himabu.post.create

import android.annotation.SuppressLint
import android.widget.ImageView
import android.widget.TextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.util.loadImageFromUrl
import jp.bralevio.android.utils.view.ItemBinding

class ImageCounterViewHolder(
    private val onClick: (ImageCounterViewModel) -> Unit
) : ItemBinding<ImageCounterViewModel>(R.layout.item_post_image_counter) {

  override fun matches(item: Any): Boolean = item is ImageCounterViewModel

  @SuppressLint("SetTextI18n")
  override fun bindItem(viewModel: ImageCounterViewModel) {
    val thumbImage = itemView.findViewById<ImageView>(ViewIdResources.imageThumbnail)
    thumbImage.loadImageFromUrl(viewModel.filePath)
    val countText = itemView.findViewById<TextView>(ViewIdResources.textCounter)
    // Example: a count of 3 shows "+3". The text is concatenated rather than taken from a
    // resource, so the lint warning is suppressed.
    countText.text = "+${viewModel.count}"
  }

  override fun onAttach() {
    val thumbImage = itemView.findViewById<ImageView>(ViewIdResources.imageThumbnail)
    bindClick(thumbImage, onClick)
  }

}
