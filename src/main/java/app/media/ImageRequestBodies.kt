/*
 * Extension functions that wrap a file, a path string or raw bytes as OkHttp request bodies. Each
 * body is labelled image/jpeg, whatever the content actually is.
 */
package app.media

import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File

fun File.toImageRequestBody(): RequestBody {
    return this.asRequestBody(MimeTypes.jpegType)
}

fun ByteArray.toImageRequestBody(): RequestBody {
    return this.toRequestBody(MimeTypes.jpegType)
}

fun String.filePathToImageRequestBody() = File(this).toImageRequestBody()
