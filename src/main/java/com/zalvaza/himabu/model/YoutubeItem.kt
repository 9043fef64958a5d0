package com.zalvaza.himabu.model

/**
 * One video of the YouTube Data API's videos list (part=snippet).
 */
data class YoutubeItem(
    val snippet: Snippet? = null
) {
    data class Snippet(
        val title: String? = null
    )
}
