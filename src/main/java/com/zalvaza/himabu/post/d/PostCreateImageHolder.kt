/*
 * Binds an ImageViewModel as a thumbnail in the post creation image list. bindItem loads the image
 * from its filePath. onAttach gives the image, remove and edit views each their own callback
 * through bindClick.
 */
package com.zalvaza.himabu.post.d

import android.widget.ImageView
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.post.create.ImageViewModel
import com.zalvaza.himabu.util.loadImageFromUrl
import com.bralevio.himabuThai.R
import jp.bralevio.android.utils.view.ItemBinding

class PostCreateImageHolder(
        private val onImageViewClick: (ImageViewModel) -> Unit,
        private val onRemoveButtonClick: (ImageViewModel) -> Unit,
        private val onEditButtonClick: (ImageViewModel) -> Unit
) : ItemBinding<ImageViewModel>(R.layout.item_post_create_image) {

    override fun matches(item: Any): Boolean {
        return item is ImageViewModel
    }

    override fun bindItem(item: ImageViewModel) {
        itemView.findViewById<ImageView>(ViewIdResources.imageView).loadImageFromUrl(item.filePath)
    }

    override fun onAttach() {
        // Each of the three child views gets its own callback, and the row itself gets none.
        itemView.findViewById<ImageView>(ViewIdResources.imageView) bindClick onImageViewClick
        itemView.findViewById<ImageView>(ViewIdResources.imageRemove) bindClick onRemoveButtonClick
        itemView.findViewById<ImageView>(ViewIdResources.imageEdit) bindClick onEditButtonClick
    }

}
