package com.zalvaza.himabu.api.response

/**
 * Reply of HimabuApi.getVideoUploadPresignedUrl: the URL (JSON presigned_url) that VideoUploader
 * sends the video file to.
 */
class GetPresignedUrlResponse(
    val presignedUrl: String? = null
)
