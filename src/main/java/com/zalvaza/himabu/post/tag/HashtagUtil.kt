package com.zalvaza.himabu.post.tag

import android.text.SpannableString
import android.text.TextPaint
import android.text.style.URLSpan
import android.text.util.Linkify
import android.widget.TextView

object HashtagUtil {

    class URLSpanNoUnderline(url: String) : URLSpan(url) {
        /**
         * The parent styling, such as link colour, is applied first, and only the underline is
         * switched off afterwards.
         */
        override fun updateDrawState(ds: TextPaint?) {
            super.updateDrawState(ds)
            ds?.isUnderlineText = false
        }
    }

    // Swaps every link span for one that draws without an underline.
    private fun replaceUrlSpans(textView: TextView) {
        val spannable = SpannableString(textView.text)
        spannable.getSpans(0, spannable.length, URLSpan::class.java).forEach { urlSpan ->
            val start = spannable.getSpanStart(urlSpan)
            val end = spannable.getSpanEnd(urlSpan)
            spannable.removeSpan(urlSpan)
            spannable.setSpan(URLSpanNoUnderline(urlSpan.url), start, end, 0)
        }
        // The spans were changed on a copy, so the copy must be set back for the view to show
        // them.
        textView.text = spannable
    }

    fun linkify(textView: TextView) {
        val hashtagPattern = HashtagPatterns.HASHTAG
        if (hashtagPattern.matcher(textView.text).find()) {
            Linkify.addLinks(textView, hashtagPattern, "himabu-hashtag://")
            replaceUrlSpans(textView)
        } else {
            // With no hashtag, any movement method is cleared so the view handles touches as plain
            // text.
            textView.movementMethod = null
        }
    }

    fun extractTags(text: String): List<HashtagMatch> {
        val result = mutableListOf<HashtagMatch>()
        if (text.isNotBlank()) {
            val matcher = HashtagPatterns.HASHTAG.matcher(text)
            while (matcher.find()) {
                // The trimmed text is what gets searched for and stored.
                val hashtag = matcher.group().trim()
                // Continue after the latest match containing this tag so repeated tags get successive positions.
                val previous = result.lastOrNull { it.tag.contains(hashtag) }
                // For "#a x #a", the first match gets start 0 and end 2, so the second search
                // begins at 2 and finds start 5.
                val start = text.indexOf(hashtag, previous?.end ?: 0)
                result.add(HashtagMatch(hashtag, start))
            }
        }
        return result
    }

    class HashtagMatch(
        val tag: String,
        val start: Int,
    ) {
        /**
         * End is exclusive, one past the last character of the tag.
         */
        val end = start + tag.length
    }
}
