/*
 * Pairs a hashtag string with a count, defaulting to empty and zero.
 */
package com.zalvaza.himabu.model

class PostTag(
    val tag: String = "",
    val postHashtagsCount: Int = 0
)
