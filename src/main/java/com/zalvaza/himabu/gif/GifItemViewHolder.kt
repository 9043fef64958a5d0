/*
 * Binds one GIF tile by sizing its image to the column width while keeping the GIF's aspect ratio,
 * then loading it from its URL. The click is hooked up on attach, and the image loader is cleared
 * for the view when it is recycled.
 */
package com.zalvaza.himabu.gif

import android.widget.ImageView
import app.imageloader.DefaultImageLoader
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.model.realm.GifImage
import com.zalvaza.himabu.util.loadImageFromUrl
import jp.bralevio.android.utils.view.ItemBinding

internal class GifItemViewHolder(
    private val imageLoader: DefaultImageLoader,
    private val imageWidth: Int,
    private val onGifClick: (GifImage) -> Unit
) : ItemBinding<GifImage>(R.layout.item_gif) {
    
    override fun bindItem(item: GifImage) {
        // Height follows the GIF's aspect ratio: a 200x100 GIF at imageWidth 540 gives a ratio of
        // 0.5 and a height of 270px.
        val ratio = item.height / item.width.toFloat()
        val imageHeight = (imageWidth * ratio).toInt()
        containerView!!.findViewById<ImageView>(ViewIdResources.imageGif).layoutParams.height = imageHeight
        containerView!!.findViewById<ImageView>(ViewIdResources.imageGif).loadImageFromUrl(item.url)
    }
    
    override fun onAttach() {
        containerView!!.findViewById<ImageView>(ViewIdResources.imageGif).bindClick(onGifClick)
    }
    
    override fun onViewRecycled() {
        imageLoader.clear(containerView!!.findViewById<ImageView>(ViewIdResources.imageGif))
    }
    
    override fun matches(item: Any) = item is GifImage
}
