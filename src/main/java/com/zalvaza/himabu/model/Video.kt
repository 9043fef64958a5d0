package com.zalvaza.himabu.model

/**
 * A post's video. completed is false while the server is still processing the upload; a video
 * made locally before upload points url at the local file.
 */
data class Video(
    val id: Long = 0,
    val isLandscape: Boolean = false,
    val thumbnailUrl: String? = null,
    private val url: String? = null,
    val completed: Boolean = false
) {
    val videoUrl: String?
        get() = url
}
