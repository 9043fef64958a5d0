/*
 * Shows a full-screen, swipeable list of images whose URLs and settings come from the launching
 * intent as Args. When the secure flag is set, the window is marked secure. A non-zero message id
 * starts a screenshot observer that runs between onResume and onPause and reports each screenshot
 * to the api, sending the request on the io scheduler and ignoring its result. Page selections
 * from the pager update a "current / total" label, and ImageAdapter inflates one zoomable page per
 * URL and hides that page's spinner once its load ends.
 */
package com.zalvaza.himabu.media

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import app.imageloader.DefaultImageLoader
import app.imageloader.ignoreResult
import com.jakewharton.rxbinding3.viewpager.pageSelections
import com.github.chrisbanes.photoview.PhotoView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.util.ScreenshotObserver
import com.zalvaza.himabu.util.getArgs as extraFragmentArgs
import jp.bralevio.android.utils.view.lazyNone
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction

class ImageViewerActivity : BaseActivity(), ScreenshotObserver.ScreenshotListener {

    /**
     * writeToParcel and ArgsCreator must read and write the fields in the same order: URL list,
     * start index, message id, then secure stored as 1 or 0.
     */
    class Args(
        val imageUrls: List<String>,
        val startIndex: Int,
        val messageId: Long,
        val secure: Boolean
    ) : Parcelable {
        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeStringList(imageUrls)
            dest.writeInt(startIndex)
            dest.writeLong(messageId)
            dest.writeInt(if (secure) 1 else 0)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Args> = ArgsCreator()
        }

        class ArgsCreator : Parcelable.Creator<Args> {
            override fun createFromParcel(source: Parcel) =
                Args(
                    source.createStringArrayList(),
                    source.readInt(),
                    source.readLong(),
                    source.readInt() != 0
                )

            override fun newArray(size: Int) = arrayOfNulls<Args>(size)
        }
    }

    /**
     * Read from the launching intent on first access rather than at construction, when the intent
     * is not yet available.
     */
    private val args: Args by lazyNone {
        intent.extraFragmentArgs<Args>()
    }

    /**
     * Stays null when messageId is 0, so the stop and start calls in onPause and onResume do
     * nothing.
     */
    private var screenshotObserver: ScreenshotObserver? = null

    /**
     * Reports only for a real message (non-zero id); the request is fire-and-forget, with
     * completion and errors both discarded.
     */
    override fun onScreenshotTaken(path: String) {
        if (args.messageId != 0L) {
            api.sendChatMediaScreenshotNotification(args.messageId)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(EmptyAction, SendErrorIgnorer)
                    .ignoreResult()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_imageviewer)
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // FLAG_SECURE keeps the window content out of screenshots and non-secure displays.
        if (args.secure) {
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE)
        }

        supportActionBar?.hide()

        // Only created here; onResume starts it, so observation is tied to the resumed state.
        if (args.messageId != 0L) {
            screenshotObserver = ScreenshotObserver(contentResolver, this)
        }

        // Wired before the empty check, although an empty list finishes the activity anyway.
        findViewById<ImageView>(ViewIdResources.closeButton).setOnClickAction {
            finish()
        }

        // With no URLs there is nothing to page through; the return skips the adapter and counter
        // setup.
        if (args.imageUrls.isEmpty()) {
            finish()
            return
        }

        findViewById<ImageViewerViewPager>(ViewIdResources.viewPager).adapter = ImageAdapter(
                imageLoader,
                args.imageUrls)

        addDisposable(findViewById<ImageViewerViewPager>(ViewIdResources.viewPager).pageSelections()
                .subscribe({
                    if (args.imageUrls.size > 1) {
                        // The position is zero-based, so position 0 of 3 images shows "1 / 3";
                        // with a single image the label is left as the layout set it.
                        val text = (it + 1).toString() + " / " + args.imageUrls.size
                        findViewById<TextView>(ViewIdResources.count).text = text
                    }
                }, PagerErrorIgnorer))

        // 0 is already the pager's default page, and an index past the end is ignored; for
        // example, start index 5 with 3 URLs stays on the first page.
        if (args.startIndex != 0 && args.startIndex < args.imageUrls.size) {
            findViewById<ImageViewerViewPager>(ViewIdResources.viewPager).currentItem = args.startIndex
        }
    }

    override fun onPause() {
        super.onPause()
        screenshotObserver?.stop()
    }

    override fun onResume() {
        super.onResume()
        screenshotObserver?.start()
    }

    /**
     * Pages are built on demand and the inflated root view itself serves as the page key.
     */
    private class ImageAdapter(
            private val imageLoader: DefaultImageLoader,
            private val imageUrls: List<String>
    ) : PagerAdapter() {

        override fun getCount(): Int {
            return imageUrls.size
        }

        /**
         * instantiateItem returns the view as the key, so an identity check is enough.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        override fun instantiateItem(container: ViewGroup, position: Int): View {
            val view = LayoutInflater.from(container.context).inflate(R.layout.item_imageviewer, container, false)
            val progressBar = view.findViewById<ProgressBar>(ViewIdResources.progressBar)
            val photoView = view.findViewById<PhotoView>(ViewIdResources.photoView)

            // No placeholder is shown while loading, an error image is shown on failure, and the
            // page's spinner is hidden either way.
            imageLoader.loadUrl(
                    photoView,
                    url = imageUrls[position],
                    placeholderResId = null,
                    errorResId = R.drawable.img_placeholder_error_image,
                    listener = ProgressHidingCallback(progressBar))
            // Inflated with attachToRoot false, so the page must be added to the pager here.
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // The key is the view returned by instantiateItem, so the cast always holds.
            container.removeView(`object` as View)
        }
    }
}
