package com.zalvaza.himabu.post.tag

import java.util.regex.Pattern

/**
 * Regular expressions for hashtags in post text.
 */
object HashtagPatterns {
    /**
     * A "#" (or full-width "＃") at the start of the text or after whitespace, followed by one or
     * more characters that are neither whitespace nor another hash sign. "#a #b" gives "#a" and
     * "#b"; "a#b" gives nothing.
     */
    val HASHTAG: Pattern = Pattern.compile("(?<![^\\s])[#＃][^\\s#＃]+")
}
