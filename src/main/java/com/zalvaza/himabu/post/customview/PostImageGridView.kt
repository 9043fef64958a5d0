/*
 * Renders a post's attachments as a grid of square thumbnails, three per row, in a
 * ConstraintLayout built in code. bind pairs each thumbnail URL with a full image URL. It then
 * shows the grid at once, or, in less-data mode without permission, first checks on an IO thread
 * whether the first thumbnail is cached and otherwise shows a tap-to-load placeholder. showImages
 * adds one ImageView per item. layoutImages then constrains them with a ConstraintSet:
 * connectChain lays out the first row and connectRows places every later item under the item three
 * positions earlier.
 */
package com.zalvaza.himabu.post.customview

import android.content.Context
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.START
import androidx.constraintlayout.widget.ConstraintSet.TOP
import app.imageloader.DefaultImageLoader
import app.imageloader.drawable.RoundedBackgroundDrawable as BorderDrawable
import app.imageloader.ignoreResult
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.DeviceInfo
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.navigation.Navigator
import com.zalvaza.himabu.post.viewholder.EmptyStateHolder
import com.zalvaza.himabu.util.loadImageFromUrl
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.lazyNone
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * Stacks the grid and the placeholder in one frame; bind decides which of them is visible.
 */
class PostImageGridView(context: Context) : FrameLayout(context), KoinComponent {
    private val imageLoader: DefaultImageLoader by lazyNone { DefaultImageLoader.with(context) }
    private val prefs: AppPreferences by inject()
    private val device: DeviceInfo by inject()

    /**
     * Wraps its height, so the rows of square cells decide the view's height; its children are
     * replaced on every bind.
     */
    private val gridLayout = ConstraintLayout(context).apply {
        layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    }
    /**
     * Starts with the less-data message and icon; bind only toggles its visibility.
     */
    private val placeholder = EmptyStateHolder(context)
    /**
     * Incremented on every bind, so a cache check that finishes after a newer bind (bindId 3 while
     * bindCount is already 4) is dropped instead of changing the view.
     */
    private var bindCount = 0

    init {
        addView(gridLayout)
        addView(placeholder.containerView)
        placeholder.showEmptyState(
            R.string.post_media_placeholder_less_data,
            R.string.post_media_placeholder_less_data_message,
            R.drawable.ic_image,
        )
    }

    /**
     * With no images, both grid and placeholder stay hidden. With permission granted or less-data
     * mode off, the grid shows at once. Otherwise the cache state of the first thumbnail decides
     * between grid and placeholder.
     */
    fun bind(navigator: Navigator, post: Post, clickDisabled: Boolean = false) {
        // showImages only adds views, so without this a rebind would stack the old cells next to
        // new ones with the same ids.
        gridLayout.removeAllViews()
        placeholder.containerView.visibility = GONE
        val bindId = ++bindCount

        val imageItems = buildImageItems(post)

        if (imageItems.isNotEmpty()) {
            if (device.hasPermission || !prefs.lessDataModeSettingEnabled) {
                showImages(navigator, imageItems, !clickDisabled)
            } else {
                // Only the first thumbnail is probed; if it is cached, the whole grid is shown
                // without checking the others.
                imageLoader.checkUrlExists(imageItems.first().thumbnailUrl)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { isUrlExistInCache ->
                            if (bindId == bindCount) {
                                if (isUrlExistInCache) {
                                    showImages(navigator, imageItems, !clickDisabled)
                                } else {
                                    placeholder.containerView.visibility = VISIBLE
                                }
                            }
                        },
                        { _: Throwable ->
                            if (bindId == bindCount) {
                                // A failed check is handled like a cache miss.
                                placeholder.containerView.visibility = VISIBLE
                            }
                        },
                    )
                    .ignoreResult()
                // Tapping the placeholder hides it and shows the grid, whatever the cache result.
                placeholder.containerView.setOnThrottledClickListener {
                    placeholder.containerView.visibility = GONE
                    showImages(navigator, imageItems, !clickDisabled)
                }
            }
        }
    }

    /**
     * Pairs thumbnails and full URLs by list position and numbers the pairs 1..n as view ids; zip
     * stops at the shorter list. For example, thumbnails in slots 1 and 2 give ids 1 and 2.
     */
    private fun buildImageItems(post: Post): List<Image> =
        getThumbnailUrls(post)
            .zip(getAttachmentUrls(post)) { thumbnail, attachment ->
                Image(NO_ID, thumbnail, attachment)
            }
            .mapIndexed { index, item -> item.copy(viewId = index + 1) }

    private fun getThumbnailUrls(post: Post) =
        listOfNotNull(
            post.attachmentThumbnail,
            post.attachment_2Thumbnail,
            post.attachment_3Thumbnail,
            post.attachment_4Thumbnail,
            post.attachment_5Thumbnail,
            post.attachment_6Thumbnail,
            post.attachment_7Thumbnail,
            post.attachment_8Thumbnail,
            post.attachment_9Thumbnail,
        )

    /**
     * Falls back to the thumbnail when a slot has no full attachment, so a slot with only a
     * thumbnail still gets an image URL.
     */
    private fun getAttachmentUrls(post: Post) =
        listOfNotNull(
            post.attachment ?: post.attachmentThumbnail,
            post.attachment_2 ?: post.attachment_2Thumbnail,
            post.attachment_3 ?: post.attachment_3Thumbnail,
            post.attachment_4 ?: post.attachment_4Thumbnail,
            post.attachment_5 ?: post.attachment_5Thumbnail,
            post.attachment_6 ?: post.attachment_6Thumbnail,
            post.attachment_7 ?: post.attachment_7Thumbnail,
            post.attachment_8 ?: post.attachment_8Thumbnail,
            post.attachment_9 ?: post.attachment_9Thumbnail,
        )

    private fun showImages(navigator: Navigator, imageItems: List<Image>, clickable: Boolean) {
        imageItems.forEach { item ->
            val imageView = createImageView(item)
            if (clickable) {
                // Every cell opens the viewer with the full URL list. indexOf picks the first
                // match, so the start index is this cell's position unless two cells share a URL.
                val urls = imageItems.map { it.imageUrl }
                imageView.setOnClickAction {
                    navigator.openImageViewer(urls, urls.indexOf(item.imageUrl))
                }
            }
            gridLayout.addView(imageView)
        }
        layoutImages(imageItems)
    }

    private fun createImageView(item: Image) = ImageView(context).apply {
        // The 1-based id is how the ConstraintSet refers to this cell.
        id = item.viewId
        // Padding inside the bordered background leaves a thin frame between neighbouring cells.
        dpToPx(1f).let { setPadding(it, it, it, it) }
        scaleType = ImageView.ScaleType.CENTER_CROP
        background = BorderDrawable(
            context.resources,
            R.color.bg_placeholder_1,
            R.color.surface,
            strokeWidth = 1f,
            cornerRadius = 0f,
        )
        loadImageFromUrl(item.thumbnailUrl, errorId = R.drawable.img_placeholder_error_image)
    }

    private fun layoutImages(imageItems: List<Image>) {
        ConstraintSet().apply {
            // Copies the constraints of the children just added, so they can be changed by id and
            // applied back.
            clone(gridLayout)

            // ratio
            imageItems.forEach {
                setDimensionRatio(it.viewId, "1:1")
                // A width and height of 0 (match constraint) with a 1:1 ratio make each cell fill
                // its horizontal constraints and stay square.
                constrainWidth(it.viewId, 0)
                constrainHeight(it.viewId, 0)
            }

            connectChain(imageItems, this)
            connectRows(imageItems, this)

            applyTo(gridLayout)
        }
    }

    private fun connectChain(imageItems: List<Image>, constraintSet: ConstraintSet) {
        // Needs a non-empty list; bind only reaches here when there are images.
        var preItem = imageItems.first()
        constraintSet.apply {
            // first chain `PARENT_ID: start` connection
            connect(preItem.viewId, TOP, PARENT_ID, TOP)
            connect(preItem.viewId, START, PARENT_ID, START)
            connect(preItem.viewId, BOTTOM, PARENT_ID, BOTTOM)

            // Chains up to three items start to end across the parent, so one item spans the full
            // width, two take half each and three take a third each.
            for (i in 1 until minOf(imageItems.size, 3)) {
                val item = imageItems[i]
                connect(preItem.viewId, END, item.viewId, START)
                connect(item.viewId, START, preItem.viewId, END)
                // vertical align to previous item
                connect(item.viewId, TOP, preItem.viewId, TOP)
                connect(item.viewId, BOTTOM, preItem.viewId, BOTTOM)
                preItem = item
            }

            // last chain `PARENT_ID: end` connection
            connect(preItem.viewId, END, PARENT_ID, END)
        }
    }

    /**
     * Places items from index 3 on in rows of three, each under the item three positions earlier.
     */
    private fun connectRows(imageItems: List<Image>, constraintSet: ConstraintSet) {
        val itemCount = imageItems.size
        var preItem: Image? = null

        (3 until itemCount).forEach { index ->
            val item = imageItems[index]
            // `top` connects to the previous row.
            // `bottom` of the previous row connects back to this row.
            // each item has the same width as the item above itself
            val previewRowItem = imageItems[index - 3]
            val previewRowId = previewRowItem.viewId
            // A row start hangs below the first item of the row above.
            if (index % 3 == 0) {
                constraintSet.apply {
                    connect(item.viewId, TOP, previewRowId, BOTTOM)
                    // Replaces that item's bottom-to-parent link, so only the first item of the
                    // last row stays pinned to the parent bottom.
                    connect(previewRowId, BOTTOM, item.viewId, TOP)
                    connect(item.viewId, BOTTOM, PARENT_ID, BOTTOM)
                }
            } else {
                // Index 3 is a row start and sets preItem, so preItem is non-null for the later
                // items of each row.
                val rowItem = preItem!!
                constraintSet.apply {
                    connect(item.viewId, TOP, rowItem.viewId, TOP)
                    connect(item.viewId, BOTTOM, rowItem.viewId, BOTTOM)
                }
            }
            constraintSet.apply {
                // Matching the item three positions earlier gives each cell its column's width.
                // With five items, item 5 sits under item 2 and the third column of the last row
                // stays empty.
                connect(item.viewId, START, previewRowItem.viewId, START)
                connect(item.viewId, END, previewRowItem.viewId, END)
            }

            preItem = item
        }
    }

    /**
     * viewId starts as NO_ID and is replaced with the 1-based position by buildImageItems.
     */
    private data class Image(
        var viewId: Int,
        val thumbnailUrl: String,
        val imageUrl: String,
    )

    // errors of the cache check are ignored
    private object IgnoreErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
        }
    }
}
