/*
 * Binds one PhotoBook to a full-page item layout by loading its icon cropped into the image view
 * and setting the title and description text. Clicks on the background frame are wired once in
 * onAttach and run the onBackgroundClick callback that the owner supplies.
 */
package com.zalvaza.himabu.photobooks

import android.widget.FrameLayout
import android.widget.TextView
import app.imageloader.DefaultImageLoader
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.api.response.PhotoBooksResponse.PhotoBook
import jp.bralevio.android.utils.view.ItemBinding
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction

class PhotoBookPageHolder(
    private val imageLoader: DefaultImageLoader,
    private val onBackgroundClick: () -> Unit,
) : ItemBinding<PhotoBook>(R.layout.item_photo_book_page) {

    override fun bindItem(item: PhotoBook) {
        imageLoader.loadUrlCropped(itemView.findViewById(ViewIdResources.imageIcon), item.icon)
        itemView.findViewById<TextView>(ViewIdResources.textTitle).text = item.title
        itemView.findViewById<TextView>(ViewIdResources.textDescription).text =
            item.description
    }

    override fun matches(item: Any): Boolean {
        return item is PhotoBook
    }

    /**
     * The listener is set in onAttach rather than bindItem because the callback takes no item, so
     * it is the same whichever book is bound.
     */
    override fun onAttach() = itemView.let { view ->
        view.findViewById<FrameLayout>(ViewIdResources.layoutBackground).setOnClickAction(onBackgroundClick)
    }
}
