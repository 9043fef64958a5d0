/*
 * Shared OkHttp media types, parsed once, for JPEG images, plain text and MP4 video.
 */
package app.media

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

object MimeTypes {
    val jpegType: MediaType = "image/jpeg".toMediaType()
    val plainTextType: MediaType = "text/plain".toMediaType()
    val mp4Type: MediaType = "video/mp4".toMediaType()
}
