/*
 * Binds one video entry of the post-creation list to its item layout. onAttach connects the
 * thumbnail and remove-button clicks to the two callbacks and styles the duration label once. bind
 * then fills in the formatted duration and the thumbnail for each VideoViewModel. Both steps find
 * their views through getCachedView, which looks up each id in the layout once and reuses it after
 * that.
 */
package com.zalvaza.himabu.post.create

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.imageloader.drawable.RoundedBackgroundDrawable
import app.qr.util.TimeFormat
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.util.loadImageFromUrl
import jp.bralevio.android.utils.view.ItemBinding

class VideoItemHolder(
    private val onVideoClick: (VideoViewModel) -> Unit,
    private val onRemoveButtonClick: (VideoViewModel) -> Unit
) : ItemBinding<VideoViewModel>(R.layout.item_post_create_video) {

    private var viewCache: HashMap<Int, View?>? = null

    override fun matches(item: Any): Boolean {
        return item is VideoViewModel
    }

    override fun onAttach() {
        val imageView = getCachedView<ImageView>(ViewIdResources.imageThumbnail)
        // The !! throws if the layout lacks this id or if getCachedView returns null because no
        // container view is set yet.
        imageView!!.bindClick(onVideoClick)

        val imageRemove = getCachedView<ImageView>(ViewIdResources.imageRemove)
        imageRemove!!.bindClick(onRemoveButtonClick)

        val durationTextView = getCachedView<TextView>(ViewIdResources.textDuration)
        durationTextView!!.background = RoundedBackgroundDrawable(context.resources, com.bralevio.webrtclib.R.color.black87, cornerRadius = 6F)
    }

    override fun bind(item: VideoViewModel) {
        val durationTextView = getCachedView<TextView>(ViewIdResources.textDuration)
        durationTextView!!.text = TimeFormat.formatDuration(item.durationMillis)

        val imageView = getCachedView<ImageView>(ViewIdResources.imageThumbnail)
        imageView!!.loadImageFromUrl(item.filePath)
    }

    // Looks up a view inside the item layout once and caches it by id.
    fun <T : View> getCachedView(id: Int): T? {
        // The map is created on the first lookup.
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        // A null entry triggers a fresh search, whether the id was never looked up or findViewById
        // found nothing before. A missing container returns null without caching anything.
        if (view == null) {
            val root = containerView ?: return null
            view = root.findViewById<View>(id)
            viewCache!![id] = view
        }
        // The cast is unchecked, so asking for the wrong view type fails only where the caller
        // uses the result.
        @Suppress("UNCHECKED_CAST")
        return view as T?
    }
}
