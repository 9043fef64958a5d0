/*
 * Image-load listener that hides the given view, the page's progress bar, when loading ends in
 * either success or failure.
 */
package com.zalvaza.himabu.media

import android.view.View
import app.imageloader.DefaultImageLoader

class ProgressHidingCallback(
        private val view: View
) : DefaultImageLoader.ImageListener() {

    override fun onLoadFailed(): Boolean {
        return hideProgressBar()
    }

    override fun onResourceReady(): Boolean {
        return hideProgressBar()
    }

    private fun hideProgressBar(): Boolean {
        view.visibility = View.GONE
        // Both callbacks share this result, so success and failure report the same value.
        return false
    }
}
