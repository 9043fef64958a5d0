/*
 * Turns text into a colored QR bitmap with ZXing, and reads QR text back from raw YUV frames,
 * Bitmaps or content URIs. Every decode path ends in the private decodeBinaryBitmap extension.
 * Each decode returns a lazy RxJava Single, so image loading, binarizing and decoding run only on
 * subscription, and any exception becomes the Single's error. encode runs synchronously and
 * signals failure by returning null.
 */
package app.qr.util

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.WriterException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import io.reactivex.Single

object QrCodec {

    fun encode(
        text: String,
        size: Int,
        onColor: Int,
        offColor: Int,
        errorCorrection: ErrorCorrection
    ): Bitmap? {
        // Maps the app's ErrorCorrection enum onto ZXing's levels; higher levels tolerate more
        // damage but hold less data.
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to when(errorCorrection) {
                ErrorCorrection.Low      -> ErrorCorrectionLevel.L
                ErrorCorrection.Medium   -> ErrorCorrectionLevel.M
                ErrorCorrection.Quartile -> ErrorCorrectionLevel.Q
                ErrorCorrection.High     -> ErrorCorrectionLevel.H
            }
        )
        // ZXing reports rejected input, such as text too long for a QR code at the chosen level,
        // through these two exceptions; both turn into a null result.
        val mat = try {
            MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
        } catch (e: IllegalArgumentException) {
            return null
        } catch (e: WriterException) {
            return null
        }
        // The bitmap's dimensions come from the matrix rather than from size.
        val width = mat.width
        val height = mat.height
        if (width <= 0 || height <= 0) return null
        val pixels = IntArray(width * height)
        for (i in 0 until width * height)
            // The pixel array is row-major, so index i maps to column i % width and row i / width;
            // with width 3, i = 4 is column 1, row 1.
            pixels[i] = if (mat[i % width, i / width]) onColor else offColor
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }

    /**
     * defer builds the luminance source at subscription, so an invalid crop rectangle fails the
     * Single instead of throwing to the caller. Only the leading dataWidth × dataHeight luminance
     * bytes are read, cropped to left/top/width/height, without horizontal mirroring.
     */
    fun decodeBytes(
        data: ByteArray,
        dataWidth: Int,
        dataHeight: Int,
        left: Int = 0,
        top: Int = 0,
        width: Int = dataWidth,
        height: Int = dataHeight
    ): Single<String> = Single.defer {
        BinaryBitmap(HybridBinarizer(PlanarYUVLuminanceSource(
            data, dataWidth, dataHeight, left, top, width, height, false
        ))).decodeBinaryBitmap()
    }

    /**
     * Loads a downsampled copy whose sides stay at or above 500 pixels where the source allows,
     * then decodes it like any Bitmap; the stream reads happen at subscription time.
     */
    fun decodeUri(contentResolver: ContentResolver, uri: Uri): Single<String> =
            Single.fromCallable { loadSampledBitmap(contentResolver, uri, 500) }
                    .flatMap { decodeBitmap(it) }

    fun decodeBitmap(bmp: Bitmap): Single<String> =
            Single.fromCallable {
                // getPixels copies packed ARGB ints, which RGBLuminanceSource converts to
                // luminance.
                val pixels = IntArray(bmp.width * bmp.height)
                bmp.getPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)
                BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, pixels)))
            }.flatMap { it.decodeBinaryBitmap() }

    /**
     * A new QRCodeReader is used per call; when no QR code is found or it cannot be read, decode
     * throws and the Single errors.
     */
    private fun BinaryBitmap.decodeBinaryBitmap(): Single<String> =
            Single.fromCallable { QRCodeReader().decode(this).text }

    private fun loadSampledBitmap(
        resolver: ContentResolver,
        uri: Uri,
        reqSize: Int
    ): Bitmap {
        // Two passes: the first, with inJustDecodeBounds, reads only the dimensions, and the
        // second decodes at the chosen inSampleSize.
        val options = BitmapFactory.Options()
        var sampleSize = 1
        options.inJustDecodeBounds = true
        resolver.openInputStream(uri).use { stream ->
            BitmapFactory.decodeStream(stream, null, options)
        }
        // If the bounds pass could not read the image, these sizes are negative, so the loop stops
        // at once with sampleSize 1.
        var width = options.outWidth
        var height = options.outHeight
        // Largest power-of-two sample size that keeps both sides at least reqSize
        while (true) {
            width /= 2
            if (width < reqSize) break
            height /= 2
            if (height < reqSize) break
            sampleSize *= 2
        }
        val sampledOptions = BitmapFactory.Options()
        sampledOptions.inSampleSize = sampleSize
        // If the stream cannot be decoded, decodeStream yields null and !! throws, which the
        // fromCallable in decodeUri turns into an error.
        return resolver.openInputStream(uri).use { stream ->
            BitmapFactory.decodeStream(stream, null, sampledOptions)!!
        }
    }

    /**
     * Four levels, listed from least to most redundancy, each matched to a ZXing level in encode.
     */
    enum class ErrorCorrection {
        Low, Medium, Quartile, High
    }
}
