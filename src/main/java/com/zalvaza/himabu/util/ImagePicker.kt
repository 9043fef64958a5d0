/*
 * Runs media picking for an AppCompatActivity: the launch methods open a Matisse gallery, the
 * camera or the uCrop editor with a request code, and the host must pass its results into
 * onActivityResult, which routes them by that code. Settings chosen at launch (crop mode and
 * ratio, QR check, trim limits, camera URI) are kept in fields and read back when the result
 * arrives, so a second launch before the first result overwrites them. Images are then optionally
 * scanned for QR codes, re-encoded into the file store and handed to the callback as a PickResult,
 * while a picked video goes through the trim screen first. A cancelled result, a failed crop or
 * trim, and a QR rejection are reported as an empty PickResult.
 */
package com.zalvaza.himabu.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.CursorIndexOutOfBoundsException
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import app.imageloader.ignoreResult
import app.qr.util.QrCodec
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.DeviceInfo
import com.zalvaza.himabu.FileManager
import com.zalvaza.himabu.navigation.RequestCode
import com.zalvaza.himabu.video.trim.VideoTrimActivity
import com.yalantis.ucrop.UCrop
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.internal.entity.CaptureStrategy
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import jp.bralevio.android.utils.view.color as getCompatColor

class ImagePicker(
    private val activity: AppCompatActivity,
    private val device: DeviceInfo,
    private val fileStore: FileManager,
    private val onMediaFilePathsGot: (PickResult) -> Unit
) {
    /**
     * Images and videos arrive in separate lists; a result with both lists empty is how
     * cancellation and rejection reach the callback.
     */
    class PickResult(val imagePaths: List<String> = emptyList(), val videoPaths: List<String> = emptyList())

    private val context: Context = activity
    /**
     * Stays false after pickQrImage until pickImagesForCrop or launchCamera sets it again, so
     * later image picks skip the QR scan too.
     */
    private var detectQr = true
    /**
     * Defaults only; pickImagesOrVideo replaces all four trim settings before any trim screen can
     * be opened.
     */
    private var trimMinMs = 3000
    private var trimMaxMs = 15000
    private var keepAudio = false
    private var trimTitle: String? = null

    /**
     * Never reset to false here, so once a crop launch has happened, later GET_IMAGE and camera
     * results are also sent to the cropper.
     */
    private var cropMode = false
    private var cropRatioX: Float? = null
    private var cropRatioY: Float? = null
    private var cameraUri: Uri? = null

    fun pickImages(maxCount: Int) {
        Matisse.from(activity).choose(MimeType.ofImage())
            .showSingleMediaType(true).theme(R.style.ImagePicker)
            .countable(true).maxSelectable(maxCount)
            .thumbnailScale(0.85f)
            .capture(true)
            .captureStrategy(CaptureStrategy(false, fileStore.authority))
            .imageEngine(ImageLoader())
            .forResult(RequestCode.GET_IMAGES.code)
    }

    /**
     * Images may be selected up to maxCount, but at most one video, which is what the trim screen
     * expects.
     */
    fun pickImagesOrVideo(
        maxCount: Int, trimMinMs: Int, trimMaxMs: Int,
        keepAudio: Boolean = true, trimTitle: String? = null
    ) {
        this.trimMinMs = trimMinMs
        this.trimMaxMs = trimMaxMs
        this.keepAudio = keepAudio
        this.trimTitle = trimTitle
        Matisse.from(activity).choose(MimeType.ofAll())
            .theme(R.style.ImagePicker)
            .countable(true).maxSelectablePerMediaType(maxCount, 1)
            .thumbnailScale(0.85f)
            .capture(true)
            .captureStrategy(CaptureStrategy(true, fileStore.authority))
            .imageEngine(ImageLoader())
            .forResult(RequestCode.GET_IMAGES_OR_VIDEO.code)
    }

    fun pickImagesForCrop(cropRatioX: Float? = null, cropRatioY: Float? = null, detectQr: Boolean = true) {
        this.detectQr = detectQr
        this.cropMode = true
        this.cropRatioX = cropRatioX
        this.cropRatioY = cropRatioY
        Matisse.from(activity).choose(MimeType.ofImage())
            .showSingleMediaType(true).theme(R.style.ImagePicker)
            .countable(false).maxSelectable(1)
            .thumbnailScale(0.85f)
            .capture(true)
            .captureStrategy(CaptureStrategy(false, fileStore.authority))
            .imageEngine(ImageLoader())
            .forResult(RequestCode.GET_IMAGE.code)
    }

    /**
     * The output URI is created even when no camera exists, but the shared state is only changed
     * when the capture intent is really started.
     */
    fun launchCamera(cropRatioX: Float?, cropRatioY: Float?, detectQr: Boolean = true) {
        val file = fileStore.getCameraImageFile()
        val uri = FileProvider.getUriForFile(context, fileStore.authority, file)
        if (device.hasCamera) {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
            this.detectQr = detectQr
            this.cropMode = true
            this.cropRatioX = cropRatioX
            this.cropRatioY = cropRatioY
            // Kept so the result handler knows where the photo was written and so
            // deleteCameraImage can remove it once it has been copied.
            this.cameraUri = uri
            activity.startActivityForResult(intent, RequestCode.GET_IMAGE_FROM_CAMERA.code)
        } else {
            Toast.makeText(context, "Camera not available", Toast.LENGTH_SHORT).show()
        }
    }

    fun cropImage(uri: Uri) {
        val options = UCrop.Options()
        // uCrop 2.2.0 has no setters for the root background (surface) and the active controls
        // (primary) colours, so only these are set.
        options.setActiveWidgetColor(context.getCompatColor(R.color.primary))
        options.setStatusBarColor(context.getCompatColor(R.color.bg_statusbar))
        options.setToolbarWidgetColor(context.getCompatColor(R.color.action_menu_text_color))
        options.setToolbarColor(context.getCompatColor(R.color.bg_toolbar))
        options.setToolbarTitle(context.getString(R.string.common_edit_photo))
        // The crop result goes to a fresh temp file in the file store, leaving the source image
        // untouched.
        val ucrop = UCrop.of(uri, Uri.fromFile(fileStore.createTempFile()))
        ucrop.withOptions(options)
        // The aspect ratio is locked only when both ratios are set; with either one null the user
        // crops freely.
        cropRatioX?.let { rx -> cropRatioY?.let { ry -> ucrop.withAspectRatio(rx, ry) } }
        ucrop.start(activity)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        var data = data
        // A capture intent given EXTRA_OUTPUT may return no data Intent, so an empty one is put in
        // its place to get past the null check below.
        if (requestCode == RequestCode.GET_IMAGE_FROM_CAMERA.code && data == null) data = Intent()

        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == RequestCode.GET_IMAGE.code) {
                val uris = getPickedUris(data)
                if (cropMode) cropImage(uris[0]) else dispatchPaths(uris)
            } else if (requestCode == RequestCode.GET_QR_IMAGE.code) {
                collectPaths(getPickedUris(data), false)
            } else if (requestCode == RequestCode.GET_IMAGES.code) {
                dispatchPaths(getPickedUris(data))
            } else if (requestCode == RequestCode.GET_IMAGES_OR_VIDEO.code) {
                val uris = getPickedUris(data)
                // For a mixed pick only the first URI decides: if it is a video, only that video
                // goes to the trim screen and the other picks are dropped.
                if (uris.isEmpty()) { deliverEmptyResult(); return }
                if (isVideoUri(uris[0])) launchVideoTrim(uris[0]) else dispatchPaths(uris)
            } else if (requestCode == RequestCode.GET_IMAGE_FROM_CAMERA.code) {
                // With no stored camera URI the result is dropped without any callback.
                val uri = cameraUri ?: return
                if (cropMode) cropImage(uri) else dispatchPaths(listOf(uri))
            } else if (requestCode == UCrop.REQUEST_CROP) {
                val result = UCrop.getOutput(data)
                if (result != null) dispatchPaths(listOf(result)) else deliverEmptyResult()
            } else if (requestCode == 78) {
                // Results with request code 78 are read through VideoTrimActivity.parseResultPath;
                // a trimmed file is delivered as a video path, otherwise the result is empty.
                VideoTrimActivity.parseResultPath(data)?.let { deliverSinglePath(it) } ?: deliverEmptyResult()
            }
        } else {
            deliverEmptyResult()
        }
    }

    // A cursor error while reading the type counts as "not a video".
    private fun isVideoUri(uri: Uri): Boolean = try {
        MimeType.ofVideo().any { it.checkType(context.contentResolver, uri) }
    } catch (e: CursorIndexOutOfBoundsException) { false }

    /**
     * An empty list skips the scan and goes straight to collectPaths, which then delivers a
     * PickResult with no paths.
     */
    private fun dispatchPaths(uris: List<Uri>) {
        if (uris.isNotEmpty() && detectQr) detectQrInImages(uris)
        else collectPaths(uris, true)
    }

    // Images containing a QR code are rejected with a dialog; errors are ignored.
    private fun detectQrInImages(uris: List<Uri>) {
        // Every URI is decoded on the io scheduler; decode errors become an empty Maybe, so one
        // unreadable image does not stop the rest, and any() stops at the first non-empty QR text.
        Observable.fromIterable(uris)
            .flatMapMaybe { uri -> QrCodec.decodeUri(context.contentResolver, uri).toMaybe().onErrorComplete() }
            .any { text -> !text.isEmpty() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ foundQr ->
                if (foundQr) {
                    val builder = AlertDialog.Builder(context)
                    builder.setCancelable(false)
                    builder.setMessage(R.string.qr_image_has_qr)
                    // The dialog can't be cancelled, so the callback always gets its empty result
                    // once the user confirms.
                    builder.setPositiveButton(R.string.common_got_it) { _, _ -> deliverEmptyResult() }
                    builder.show()
                } else {
                    collectPaths(uris, true)
                }
            }, {})
            .ignoreResult()
    }

    private fun launchVideoTrim(uri: Uri) {
        VideoTrimActivity.start(
            activity, uri, fileStore.getVideosDir().absolutePath,
            trimMinMs, trimMaxMs, keepAudio, trimTitle
        )
    }

    /**
     * With copyToCache false (QR picks) the URI strings are passed on unchanged; otherwise each
     * image is re-encoded and images that fail are left out, so the list can be shorter than the
     * URI list.
     */
    private fun collectPaths(uris: List<Uri>, copyToCache: Boolean) {
        val paths = ArrayList<String>()
        for (uri in uris) {
            val path = if (copyToCache) copyUriToFile(context, fileStore, uri) else uri.toString()
            if (path != null) paths.add(path)
        }
        onMediaFilePathsGot(PickResult(imagePaths = paths))
        // The camera photo is deleted only after its copy has been written and the callback has
        // run.
        if (copyToCache) deleteCameraImage()
    }

    private fun deliverSinglePath(path: String) {
        onMediaFilePathsGot(PickResult(videoPaths = listOf(path)))
    }

    private fun deleteCameraImage() {
        cameraUri?.let {
            context.contentResolver.delete(it, null, null)
            cameraUri = null
        }
    }

    private fun deliverEmptyResult() {
        onMediaFilePathsGot(PickResult())
    }

    fun pickQrImage() {
        detectQr = false
        Matisse.from(activity).choose(MimeType.ofImage())
            .showSingleMediaType(true).theme(R.style.ImagePicker)
            .thumbnailScale(0.85f).imageEngine(ImageLoader())
            .forResult(RequestCode.GET_QR_IMAGE.code)
    }

    companion object {
        fun getPickedUris(data: Intent): List<Uri> = Matisse.obtainResult(data)

        /**
         * Decodes in two passes: the first reads only the bounds to choose a sample size for a
         * 1200x1200 target, the second decodes the downsampled pixels, which are then turned
         * upright from the EXIF orientation tag. Only the 90, 180 and 270 degree tags are applied;
         * mirrored or undefined orientations are returned as decoded.
         */
        fun decodeRotatedBitmap(path: String): Bitmap {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, options)
            options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, 1200, 1200)
            options.inJustDecodeBounds = false
            val rotatedBitmap = BitmapFactory.decodeFile(path, options)
            val exif = ExifInterface(path)
            return when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotateBitmap(rotatedBitmap, 90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> rotateBitmap(rotatedBitmap, 180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> rotateBitmap(rotatedBitmap, 270f)
                else -> rotatedBitmap
            }
        }

        private fun rotateBitmap(bitmap: Bitmap, deg: Float): Bitmap {
            val m = Matrix()
            m.postRotate(deg)
            // Creates a new bitmap with filtering on; the unrotated input is not recycled here.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
        }

        // Writes the image as a downsampled, upright JPEG into the file store;
        // content URIs are first copied to a cache file.
        private fun copyUriToFile(context: Context, fileStore: FileManager, uri: Uri): String? {
            try {
                val outputFile = fileStore.createTempFile()
                // A URI with no scheme is treated like a file URI and its path is read directly.
                if (uri.scheme == null || uri.scheme == "file") {
                    FileOutputStream(outputFile).use { out ->
                        decodeRotatedBitmap(uri.path!!).compress(Bitmap.CompressFormat.JPEG, 80, out)
                    }
                } else if (uri.scheme == "content") {
                    val pfd = context.contentResolver.openFileDescriptor(uri, "r")
                    pfd?.use { p -> p.fileDescriptor?.let { fd ->
                        val photo = File(context.cacheDir, "content_photo")
                        FileInputStream(fd).use { inp ->
                            FileOutputStream(photo).use { out -> inp.copyTo(out, 1024 * 4) }
                        }
                        FileOutputStream(outputFile).use { out ->
                            decodeRotatedBitmap(photo.absolutePath).compress(Bitmap.CompressFormat.JPEG, 80, out)
                        }
                    } }
                }
                // Any exception above, such as a failed decode or an unreadable descriptor, lands
                // in the catch and yields null instead of a path.
                return outputFile.path
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }

        /**
         * Takes the smaller of the rounded height and width ratios, then raises it until the
         * sampled pixel count is at most twice the requested area. For 4000x3000 with 1200x1200:
         * height ratio round(2.5)=3, width ratio round(3.33)=3, and 12,000,000/9 = 1,333,333 is
         * below 2,880,000, so 3 is returned.
         */
        private fun calculateSampleSize(outWidth: Int, outHeight: Int, reqWidth: Int, reqHeight: Int): Int {
            // An image already within both limits is decoded at full size.
            if (outHeight <= reqHeight && outWidth <= reqWidth) return 1
            var ratio = Math.round(outHeight.toFloat() / reqHeight.toFloat())
            val ratio2 = Math.round(outWidth.toFloat() / reqWidth.toFloat())
            if (ratio >= ratio2) ratio = ratio2
            val totalPixels = (outWidth * outHeight).toFloat()
            val maxTotalPixels = (reqWidth * reqHeight * 2).toFloat()
            while (totalPixels / (ratio * ratio) > maxTotalPixels) ratio++
            return ratio
        }
    }
}
