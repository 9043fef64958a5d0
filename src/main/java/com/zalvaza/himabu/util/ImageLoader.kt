/*
 * Connects the image engine callbacks of the Matisse picker to DefaultImageLoader. All four
 * overrides go through the private load, which never passes an error drawable, and GIFs are
 * treated the same as still images. Full images load at the requested width and height with no
 * placeholder. Thumbnails pass their placeholder and use the radius for both sides, so a radius of
 * 120 requests a 120x120 image.
 */
package com.zalvaza.himabu.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import app.imageloader.DefaultImageLoader

class ImageLoader : com.zhihu.matisse.engine.ImageEngine {
    override fun loadImage(context: Context, width: Int, height: Int, imageView: ImageView, uri: Uri) {
        load(context, imageView, uri, placeholder = null, error = null, width = width, height = height)
    }
    override fun loadGifImage(context: Context, width: Int, height: Int, imageView: ImageView, uri: Uri) {
        load(context, imageView, uri, placeholder = null, error = null, width = width, height = height)
    }

    override fun loadThumbnail(context: Context, radius: Int, placeholder: Drawable, imageView: ImageView, uri: Uri) {
        load(context, imageView, uri, placeholder = placeholder, error = null, width = radius, height = radius)
    }
    override fun loadGifThumbnail(context: Context, radius: Int, placeholder: Drawable, imageView: ImageView, uri: Uri) {
        load(context, imageView, uri, placeholder = placeholder, error = null, width = radius, height = radius)
    }

    private fun load(context: Context, imageView: ImageView, uri: Uri, placeholder: Drawable?, error: Drawable?, width: Int, height: Int) {
        DefaultImageLoader.with(context).loadUri(imageView, uri, placeholder, error, width, height)
    }
}
