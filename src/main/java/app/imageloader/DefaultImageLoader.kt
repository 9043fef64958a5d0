/*
 * Wraps a Glide RequestManager to load images into ImageViews, fetch bitmaps by blocking, and
 * clear caches. Each load method starts a RequestBuilder from the shared manager and passes it
 * through private apply helpers. Each helper adds a size override, an error or placeholder image,
 * or a listener, and returns the builder; a null argument leaves it unchanged. The chain ends with
 * an optional transformation and into(target). For circular and rounded loads, the error and
 * placeholder resources are tinted and reshaped to match the loaded image. Instances come only
 * from the companion with() factories, and ImageListener callbacks reach Glide through
 * MappedRequestListener.
 */
package app.imageloader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.qr.util.LogConfig
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.RequestListener
import io.reactivex.Single
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.ExecutionException
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.lazyNone
import kotlin.concurrent.thread

/**
 * The request manager is the only state, and every request made through this instance uses it; the
 * private constructor makes the companion factories the only way to get one.
 */
class DefaultImageLoader private constructor(private val requestManager: RequestManager) {
    /**
     * Deferred until subscription, then blocks on get(). Because the request may only read Glide's
     * cache, true means the URL is already cached, not that it exists remotely. A cache miss, or
     * any other exception, yields false.
     */
    fun checkUrlExists(url: String) = Single.fromCallable {
        try {
            requestManager.load(url).onlyRetrieveFromCache(true).submit().get()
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
        // Kept in a var because each helper returns the builder to continue from.
        var builder = requestManager.load(url)
        val context = target.context
        builder = applyOverride(builder, width, height)
        builder = applyErrorResource(builder, context, errorResId)
        placeholderResId?.also {
            builder.placeholder(it)
        }
        // The listener is attached only when one is given, and it is added before into(), which
        // starts the request.
        applyListener(builder, listener)
        builder.into(target)
    }

    /**
     * Every option is nullable but has no default, so callers pass null explicitly to skip a step.
     * fitCenter scales the image to fit inside the view without cropping.
     */
    fun loadUri(target: ImageView, uri: Uri?, errorDrawable: Drawable?, placeholderDrawable: Drawable?, width: Int?, height: Int?) {
        var builder = requestManager.load(uri)
        builder = applyOverride(builder, width, height)
        builder = applyErrorDrawable(builder, errorDrawable)
        builder = applyPlaceholderDrawable(builder, placeholderDrawable)
        builder.fitCenter().into(target)
    }

    fun loadUrlCropped(
        target: ImageView,
        url: String?,
        @DrawableRes errorResId: Int? = null,
        @DrawableRes placeholderResId: Int? = null
    ) {
        requestManager.load(url).let { builder ->
            val context = target.context
            // Glide transformations apply only to the loaded image, so the error and placeholder
            // drawables are made circular here to match the CircleCrop below.
            applyErrorCircleResource(builder, context, errorResId).let {
                applyPlaceholderCircleResource(it, context, placeholderResId)
            }
        }.transform(com.bumptech.glide.load.MultiTransformation(com.bumptech.glide.load.resource.bitmap.CenterCrop(), com.bumptech.glide.load.resource.bitmap.CircleCrop())).into(target)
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
        // error and placeholder copies and 8 for RoundedCorners(radiusDp).
        requestManager.load(url).let { builder ->
            val context = target.context
            // Corners are pre-rounded on the fallback drawables for the same reason, since
            // RoundedCorners in the transform does not touch them.
            applyErrorRoundedResource(builder, context, errorResId, radiusDp.toFloat()).let {
                applyPlaceholderRoundedResource(it, context, placeholderResId, radiusDp.toFloat())
            }
        }.let {
            // A size override is applied only when both width and height are given.
            applyOverride(it, width, height)
        }.transform(com.bumptech.glide.load.MultiTransformation(com.bumptech.glide.load.resource.bitmap.CenterCrop(), RoundedCorners(radiusDp))).into(target)
    }

    /**
     * Plain load with no placeholder, error image or transformation.
     */
    fun loadFile(target: ImageView, file: File) {
        requestManager.load(file).into(target)
    }

    fun loadResource(target: ImageView, @DrawableRes imageResId: Int) {
        requestManager.load(imageResId)
            .into(target)
    }

    /**
     * Scales the resource to fill the view and crops the overflow.
     */
    fun loadResourceCropped(target: ImageView, @DrawableRes imageResId: Int) {
        requestManager.load(imageResId)
            .centerCrop()
            .into(target)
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
        // Same chain as loadUrlRounded, using a File as the model.
        requestManager.load(file).let { builder ->
            val context = target.context
            applyErrorRoundedResource(builder, context, errorResId, radiusDp.toFloat()).let {
                applyPlaceholderRoundedResource(it, context, placeholderResId, radiusDp.toFloat())
            }
        }.let {
            applyOverride(it, width, height)
        }.transform(com.bumptech.glide.load.MultiTransformation(com.bumptech.glide.load.resource.bitmap.CenterCrop(), RoundedCorners(radiusDp))).into(target)
    }

    fun fetchBitmap(url: String) = Single.fromCallable {
        // submit() with no size requests the original dimensions. A failed load is not caught, so
        // the exception from get() becomes the Single's error.
        requestManager.asBitmap().load(url).submit().get()
    }

    /**
     * Blocks the calling thread. The target is square: a size of 200 requests 200 by 200, with a
     * circle crop when center is true. FileNotFoundException and ExecutionException give null,
     * while other exceptions propagate to the caller.
     */
    fun getBitmapFromUrl(url: String, center: Boolean, size: Int): Bitmap? {
        return try {
            requestManager.asBitmap().let {
                it.load(url)
                if (center) {
                    it.apply(RequestOptions.bitmapTransform(com.bumptech.glide.load.resource.bitmap.CircleCrop()))
                }
                it.submit(size, size).get()
            }
        } catch (e: FileNotFoundException) {
            // Logs only when LogConfig.level is at least 1, tagging the message with the thread
            // name.
            if ( LogConfig.level >= 1) Log.e( "${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} getBitmapFromUrl error $e" )
            null
        } catch (e: ExecutionException) {
            if ( LogConfig.level >= 1) Log.e( "${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} getBitmapFromUrl error $e" )
            null
        }
    }

    fun clear(imageView: ImageView) {
        // Cancels any pending request for the view and frees its resources; the next line then
        // removes whatever drawable is still shown.
        requestManager.clear(imageView)
        imageView.setImageDrawable(null)
    }

    private fun <T> applyErrorDrawable(requestBuilder: RequestBuilder<T>, errorDrawable: Drawable?): RequestBuilder<T> {
        // The same pattern holds for every error and placeholder helper below: a null argument
        // returns the builder untouched.
        return if (errorDrawable != null) requestBuilder.error(errorDrawable) ?: requestBuilder else requestBuilder
    }

    private fun <T> applyErrorResource(requestBuilder: RequestBuilder<T>, context: Context, @DrawableRes errorResId: Int?): RequestBuilder<T> {
        return if (errorResId != null) requestBuilder.error(context.getTintedDrawable(errorResId)) ?: requestBuilder else requestBuilder
    }

    private fun <T> applyErrorCircleResource(
        requestBuilder: RequestBuilder<T>,
        context: Context,
        @DrawableRes errorResId: Int?
    ): RequestBuilder<T> {
        return if (errorResId != null) requestBuilder.error(toCircleDrawable(context, context.getTintedDrawable(errorResId))) ?: requestBuilder else requestBuilder
    }

    private fun <T> applyErrorRoundedResource(
        requestBuilder: RequestBuilder<T>,
        context: Context,
        @DrawableRes errorResId: Int?,
        radius: Float
    ): RequestBuilder<T> {
        return if (errorResId != null) requestBuilder.error(toRoundedDrawable(context, context.getTintedDrawable(errorResId), radius)) ?: requestBuilder else requestBuilder
    }

    private fun <T> applyPlaceholderDrawable(requestBuilder: RequestBuilder<T>, placeholderDrawable: Drawable?): RequestBuilder<T> {
        return if (placeholderDrawable != null) requestBuilder.placeholder(placeholderDrawable) ?: requestBuilder else requestBuilder
    }

    private fun <T> applyPlaceholderCircleResource(
        requestBuilder: RequestBuilder<T>,
        context: Context,
        @DrawableRes placeholderResId: Int?
    ): RequestBuilder<T> {
        return if (placeholderResId != null) requestBuilder.placeholder(getCircleDrawable(context, placeholderResId)) ?: requestBuilder else requestBuilder
    }

    private fun <T> applyPlaceholderRoundedResource(
        requestBuilder: RequestBuilder<T>,
        context: Context,
        @DrawableRes placeholderResId: Int?,
        radius: Float
    ): RequestBuilder<T> {
        return if (placeholderResId != null) requestBuilder.placeholder(getRoundedDrawable(context, placeholderResId, radius)) ?: requestBuilder else requestBuilder
    }

    private fun <T> applyOverride(requestBuilder: RequestBuilder<T>, width: Int?, height: Int?): RequestBuilder<T> {
        // Both sizes are needed: width 100 with a null height applies no override.
        return if (width != null && height != null) requestBuilder.override(width, height) else requestBuilder
    }

    /**
     * Accepts only Drawable builders because MappedRequestListener implements
     * RequestListener<Drawable>.
     */
    private fun applyListener(requestBuilder: RequestBuilder<Drawable>, listener: ImageListener?): RequestBuilder<Drawable> {
        listener?.let { requestBuilder.listener(it.mappedListener) }
        return requestBuilder
    }

    /**
     * The resource is tinted before conversion, so the tint is baked into the bitmap copy.
     */
    private fun getCircleDrawable(context: Context, @DrawableRes resId: Int): Drawable {
        return toCircleDrawable(context, context.getTintedDrawable(resId))
    }

    // Bitmap copy of the drawable, drawn as a circle
    private fun toCircleDrawable(context: Context, drawable: Drawable): Drawable {
        return RoundedBitmapDrawableFactory.create(context.resources, drawable.toBitmap()).apply { isCircular = true }
    }

    private fun getRoundedDrawable(context: Context, @DrawableRes resId: Int, radius: Float): Drawable {
        return toRoundedDrawable(context, context.getTintedDrawable(resId), radius)
    }

    // Bitmap copy of the drawable with rounded corners of the given radius
    private fun toRoundedDrawable(context: Context, drawable: Drawable, radius: Float): Drawable {
        return RoundedBitmapDrawableFactory.create(context.resources, drawable.toBitmap()).apply { cornerRadius = radius }
    }

    /**
     * Forwards Glide callbacks to the parameterless ImageListener methods, dropping the exception,
     * model and target. The returned Boolean goes back to Glide, where true means the listener
     * handled the event and Glide does not update the target itself.
     */
    class MappedRequestListener(private val listener: ImageListener) : RequestListener<Drawable> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: com.bumptech.glide.request.target.Target<Drawable>?, isFirstResource: Boolean): Boolean {
            return listener.onLoadFailed()
        }

        override fun onResourceReady(resource: Drawable?, model: Any?, target: com.bumptech.glide.request.target.Target<Drawable>?, dataSource: com.bumptech.glide.load.DataSource?, isFirstResource: Boolean): Boolean {
            return listener.onResourceReady()
        }
    }

    /**
     * Both defaults return false, so Glide shows the result or error image as usual unless a
     * subclass overrides them.
     */
    open class ImageListener {
        internal val mappedListener by lazyNone { MappedRequestListener(this) }

        open fun onResourceReady() = false
        open fun onLoadFailed() = false
    }

    companion object {
        /**
         * Glide.with on a fragment or activity ties the requests to that lifecycle, so they pause
         * and stop along with it.
         */
        fun with(fragment: Fragment) = DefaultImageLoader(Glide.with(fragment))

        fun with(activity: FragmentActivity) = DefaultImageLoader(Glide.with(activity))

        fun with(context: Context) = DefaultImageLoader(Glide.with(context))

        /**
         * Glide requires clearMemory on the main thread and clearDiskCache off it. The memory
         * cache is therefore cleared on the calling thread, and the disk cache on a new background
         * thread that is not awaited.
         */
        fun clearMemory(context: Context) {
            Glide.get(context).clearMemory()
            thread {
                Glide.get(context).clearDiskCache()
            }
        }
    }
}
