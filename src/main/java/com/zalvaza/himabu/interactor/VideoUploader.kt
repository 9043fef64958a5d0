package com.zalvaza.himabu.interactor

import android.net.Uri
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.api.HimabuApi
import com.zalvaza.himabu.api.UploadVideoApi
import io.reactivex.Single
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

/**
 * Uploads a post's video before the post itself is created: the backend hands out a presigned URL
 * for a file name, the file goes to that URL through UploadVideoApi, and the file name is what the
 * post then refers to (HimabuApi.createPost's video_file_name).
 */
class VideoUploader(
    private val api: HimabuApi,
    private val uploadVideoApi: UploadVideoApi,
    private val account: AccountManager
) {

    /**
     * Takes the local video as a path or a file:// URI and emits the uploaded file's name.
     */
    fun uploadVideo3(videoToUpload: String): Single<String> {
        return Single.defer {
            val file = toFile(videoToUpload)
            if (!file.exists()) {
                return@defer Single.error<String>(IllegalArgumentException("video file not found: $videoToUpload"))
            }
            val fileName = createFileName(file)
            api.getVideoUploadPresignedUrl(fileName)
                .flatMap { response ->
                    val url = response.presignedUrl
                        ?: throw IllegalStateException("no presigned url for $fileName")
                    uploadVideoApi.uploadVideo(url, file.asRequestBody(VIDEO_MEDIA_TYPE.toMediaType()))
                }
                .map { fileName }
        }
    }

    private fun toFile(videoToUpload: String): File {
        return if (videoToUpload.startsWith("file:")) {
            File(requireNotNull(Uri.parse(videoToUpload).path))
        } else {
            File(videoToUpload)
        }
    }

    // e.g. "123_1571234567890.mp4": the user id keeps names of different users apart
    private fun createFileName(file: File): String {
        val extension = file.extension.ifEmpty { "mp4" }
        val userId = account.currentUser?.id ?: 0L
        return "${userId}_${System.currentTimeMillis()}.$extension"
    }

    private companion object {
        const val VIDEO_MEDIA_TYPE = "video/mp4"
    }
}
