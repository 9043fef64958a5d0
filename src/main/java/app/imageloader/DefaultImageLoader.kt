package app.imageloader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.core.graphics.drawable.e_2
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.Fragment
import androidx.fragment.app.b
import app.qr.util.LogConfig
import com.bumptech.glide.load.o.q
import com.bumptech.glide.load.q.c.u
import e.d.a.c_2
import e.d.a.j_2
import e.d.a.k_2
import e.d.a.q.h_2
import e.d.a.q.g_2
import g.d.x
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.ExecutionException
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.lazyNone
import kotlin.concurrent.thread

class DefaultImageLoader private constructor(private val requestManager: k_2) {
    /**
     * Yields true only when the blocking get() returns; any exception, whatever its cause, becomes
     * false rather than an error.
     */
    fun checkUrlExists(url: String) = x.c {
        try {
            requestManager.a(url).a(true).I().get()
            true
        } catch (exception: Exception) {
            false
        }
    }

    fun loadUrl(
        target: ImageView,
        url: String?,
        @DrawableRes errorResId: Int? = null,
        @DrawableRes placeholderResId: Int? = null,
        width: Int? = null,
        height: Int? = null,
        listener: ImageListener? = null
    ) {
        var builder = requestManager.a(url)
        val context = target.context
        builder = applyOverride(builder, width, height)
        builder = applyErrorResource(builder, context, errorResId)
        // Unlike the other steps, the return value is not reassigned to builder.
        placeholderResId?.also {
            builder.a(it)
        }
        applyListener(builder, listener)
        builder.a(target)
    }

    fun loadUri(target: ImageView, uri: Uri?, errorDrawable: Drawable?, placeholderDrawable: Drawable?, width: Int?, height: Int?) {
        var builder = requestManager.a(uri)
        builder = applyOverride(builder, width, height)
        builder = applyErrorDrawable(builder, errorDrawable)
        builder = applyPlaceholderDrawable(builder, placeholderDrawable)
        // Placeholder and error drawables are used as given, with no tinting or shaping, unlike
        // the resource-based loaders.
        builder.b().a(target)
    }

    fun loadUrlCropped(
        target: ImageView,
        url: String?,
        @DrawableRes errorResId: Int? = null,
        @DrawableRes placeholderResId: Int? = null
    ) {
        requestManager.a(url).let { builder ->
            val context = target.context
            applyErrorCircleResource(builder, context, errorResId).let {
                applyPlaceholderCircleResource(it, context, placeholderResId)
            }
        }.a(com.bumptech.glide.load.h_2(com.bumptech.glide.load.q.c.g_2(), com.bumptech.glide.load.q.c.i_2())).a(target)
    }

    fun loadUrlRounded(
        target: ImageView,
        url: String?,
        radiusDp: Int,
        @DrawableRes errorResId: Int? = null,
        @DrawableRes placeholderResId: Int? = null,
        width: Int? = null,
        height: Int? = null
    ) {
        // radiusDp is passed on unchanged, with no density conversion here: 8 gives 8f for the
        // error and placeholder copies and 8 for u(radiusDp).
        requestManager.a(url).let { builder ->
            val context = target.context
            applyErrorRoundedResource(builder, context, errorResId, radiusDp.toFloat()).let {
                applyPlaceholderRoundedResource(it, context, placeholderResId, radiusDp.toFloat())
            }
        }.let {
            // Runs after the error and placeholder are set, and only when both width and height
            // are non-null.
            applyOverride(it, width, height)
        }.a(com.bumptech.glide.load.h_2(com.bumptech.glide.load.q.c.g_2(), u(radiusDp))).a(target)
    }

    fun loadFile(target: ImageView, file: File) {
        requestManager.a(file).a(target)
    }

    fun loadResource(target: ImageView, @DrawableRes imageResId: Int) {
        requestManager.a(imageResId)
            .a(target)
    }

    fun loadResourceCropped(target: ImageView, @DrawableRes imageResId: Int) {
        requestManager.a(imageResId)
            .c()
            .a(target)
    }

    fun loadFileRounded(
        target: ImageView,
        file: File,
        radiusDp: Int,
        @DrawableRes errorResId: Int? = null,
        @DrawableRes placeholderResId: Int? = null,
        width: Int? = null,
        height: Int? = null
    ) {
        requestManager.a(file).let { builder ->
            val context = target.context
            applyErrorRoundedResource(builder, context, errorResId, radiusDp.toFloat()).let {
                applyPlaceholderRoundedResource(it, context, placeholderResId, radiusDp.toFloat())
            }
        }.let {
            applyOverride(it, width, height)
        }.a(com.bumptech.glide.load.h_2(com.bumptech.glide.load.q.c.g_2(), u(radiusDp))).a(target)
    }

    fun fetchBitmap(url: String) = x.c {
        requestManager.b().a(url).I().get()
    }

    /**
     * Only FileNotFoundException and ExecutionException become null; any other exception reaches
     * the caller. The result is square, size by size, e.g. size 128 gives 128x128.
     */
    fun getBitmapFromUrl(url: String, center: Boolean, size: Int): Bitmap? {
        return try {
            requestManager.b().let {
                it.a(url)
                if (center) {
                    it.a(h_2.b(com.bumptech.glide.load.q.c.i_2()))
                }
                it.b(size, size).get()
            }
        } catch (e: FileNotFoundException) {
            // Logged only when LogConfig.level is at least 1; the tag joins the prefix with this
            // loader's tag.
            if ( LogConfig.level >= 1) Log.e( "${LogConfig.tagPrefix}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} getBitmapFromUrl error $e" )
            null
        } catch (e: ExecutionException) {
            if ( LogConfig.level >= 1) Log.e( "${LogConfig.tagPrefix}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} getBitmapFromUrl error $e" )
            null
        }
    }

    /**
     * The drawable is set to null after the call, so the view is left empty rather than keeping
     * the last image.
     */
    fun clear(imageView: ImageView) {
        requestManager.a(imageView)
        imageView.setImageDrawable(null)
    }

    private fun <T> applyErrorDrawable(requestBuilder: j_2<T>, errorDrawable: Drawable?): j_2<T> {
        // Falls back to the builder that was passed in if the call returns null, so callers always
        // get a non-null builder.
        return if (errorDrawable != null) requestBuilder.b(errorDrawable) ?: requestBuilder else requestBuilder
    }

    private fun <T> applyErrorResource(requestBuilder: j_2<T>, context: Context, @DrawableRes errorResId: Int?): j_2<T> {
        return if (errorResId != null) requestBuilder.b(context.getTintedDrawable(errorResId)) ?: requestBuilder else requestBuilder
    }

    private fun <T> applyErrorCircleResource(
        requestBuilder: j_2<T>,
        context: Context,
        @DrawableRes errorResId: Int?
    ): j_2<T> {
        // The tint and bitmap copy are made on every call, before the load starts, even if the
        // error drawable is never shown.
        return if (errorResId != null) requestBuilder.b(toCircleDrawable(context, context.getTintedDrawable(errorResId))) ?: requestBuilder else requestBuilder
    }

    private fun <T> applyErrorRoundedResource(
        requestBuilder: j_2<T>,
        context: Context,
        @DrawableRes errorResId: Int?,
        radius: Float
    ): j_2<T> {
        return if (errorResId != null) requestBuilder.b(toRoundedDrawable(context, context.getTintedDrawable(errorResId), radius)) ?: requestBuilder else requestBuilder
    }

    private fun <T> applyPlaceholderDrawable(requestBuilder: j_2<T>, placeholderDrawable: Drawable?): j_2<T> {
        return if (placeholderDrawable != null) requestBuilder.a(placeholderDrawable) ?: requestBuilder else requestBuilder
    }

    private fun <T> applyPlaceholderCircleResource(
        requestBuilder: j_2<T>,
        context: Context,
        @DrawableRes placeholderResId: Int?
    ): j_2<T> {
        return if (placeholderResId != null) requestBuilder.a(getCircleDrawable(context, placeholderResId)) ?: requestBuilder else requestBuilder
    }

    private fun <T> applyPlaceholderRoundedResource(
        requestBuilder: j_2<T>,
        context: Context,
        @DrawableRes placeholderResId: Int?,
        radius: Float
    ): j_2<T> {
        return if (placeholderResId != null) requestBuilder.a(getRoundedDrawable(context, placeholderResId, radius)) ?: requestBuilder else requestBuilder
    }

    private fun <T> applyOverride(requestBuilder: j_2<T>, width: Int?, height: Int?): j_2<T> {
        // The size override applies only when both width and height are given; a single dimension
        // is ignored.
        return if (width != null && height != null) requestBuilder.a(width, height) else requestBuilder
    }

    /**
     * Takes only Drawable builders because MappedRequestListener handles Drawable results; a null
     * listener leaves the builder untouched.
     */
    private fun applyListener(requestBuilder: j_2<Drawable>, listener: ImageListener?): j_2<Drawable> {
        listener?.let { requestBuilder.b(it.mappedListener) }
        return requestBuilder
    }

    private fun getCircleDrawable(context: Context, @DrawableRes resId: Int): Drawable {
        return toCircleDrawable(context, context.getTintedDrawable(resId))
    }

    // Bitmap copy of the drawable, drawn as a circle
    private fun toCircleDrawable(context: Context, drawable: Drawable): Drawable {
        // toBitmap sizes the copy from the drawable's intrinsic width and height.
        return e_2.a(context.resources, drawable.toBitmap()).apply { a(true) }
    }

    private fun getRoundedDrawable(context: Context, @DrawableRes resId: Int, radius: Float): Drawable {
        return toRoundedDrawable(context, context.getTintedDrawable(resId), radius)
    }

    // Bitmap copy of the drawable with rounded corners of the given radius
    private fun toRoundedDrawable(context: Context, drawable: Drawable, radius: Float): Drawable {
        return e_2.a(context.resources, drawable.toBitmap()).apply { a(radius) }
    }

    /**
     * Both callbacks ignore their arguments and return whatever the ImageListener returns; the
     * default false for each comes from ImageListener.
     */
    class MappedRequestListener(private val listener: ImageListener) : g_2<Drawable> {
        override fun a(e: q?, model: Any?, target: e.d.a.q.l.h_2<Drawable>?, isFirstResource: Boolean): Boolean {
            return listener.onLoadFailed()
        }

        override fun a(resource: Drawable?, model: Any?, target: e.d.a.q.l.h_2<Drawable>?, dataSource: com.bumptech.glide.load.a?, isFirstResource: Boolean): Boolean {
            return listener.onResourceReady()
        }
    }

    open class ImageListener {
        /**
         * Created on first use and then reused, so every request given this listener shares one
         * MappedRequestListener.
         */
        internal val mappedListener by lazyNone { MappedRequestListener(this) }

        open fun onResourceReady() = false
        open fun onLoadFailed() = false
    }

    companion object {
        fun with(fragment: Fragment) = DefaultImageLoader(c_2.a(fragment))

        fun with(activity: b) = DefaultImageLoader(c_2.a(activity))

        fun with(context: Context) = DefaultImageLoader(c_2.e(context))

        /**
         * The second call runs on a new background thread and is not awaited, so this returns
         * before it finishes.
         */
        fun clearMemory(context: Context) {
            c_2.b(context).b()
            thread {
                c_2.b(context).a()
            }
        }
    }
}
