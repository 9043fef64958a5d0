/*
 * Shows a fixed "show more" cell whose look and click handler are set up once in onAttach rather
 * than per item. Its item has no fields, so every click runs the one callback given to the
 * constructor, whichever row it is.
 */
package com.zalvaza.himabu.items

import app.imageloader.drawable.RoundedBackgroundDrawable as BorderedDrawable
import com.bralevio.himabuThai.R
import jp.bralevio.android.utils.view.ItemBinding
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction
import kotlinx.android.synthetic.main.item_banner_show_more.*

class BannerShowMoreDelegate(
        private val onItemClick: () -> Unit
) : ItemBinding<BannerShowMoreDelegate.BannerShowMoreItem>(R.layout.item_banner_show_more) {

    override fun matches(item: Any) = item is BannerShowMoreItem

    // Click handling and icon styling do not depend on the item, so they are applied once per view
    // here.
    override fun onAttach() {
        itemView.setOnClickAction(onItemClick)
        imageIcon.let { imageView ->
            imageView.background = BorderedDrawable(imageView.resources, strokeWidth = 1f,
                    strokeColor = R.color.border, fillColor = R.color.surface)
            imageView.setImageDrawable(imageView.context.getTintedDrawable(R.drawable.ic_more_horizontal, R.color.ic_blue))
        }
    }

    // Empty because BannerShowMoreItem carries nothing to show.
    override fun bindItem(item: BannerShowMoreItem) {}

    class BannerShowMoreItem
}
