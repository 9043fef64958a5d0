package app.imageloader.text

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.CharacterStyle
import android.util.Patterns
import java.security.MessageDigest

/**
 * Text helpers: emoji-only and mail checks, the request-signature hash, and span application.
 */
object EmojiDetector {

    /**
     * True when [text] holds at least one emoji and nothing else but whitespace and the
     * characters that join or modify emoji (ZWJ, variation selectors, keycaps, tags).
     */
    fun isEmojiOnly(text: CharSequence): Boolean {
        var emojiCount = 0
        var i = 0
        val s = text.toString()
        while (i < s.length) {
            val cp = s.codePointAt(i)
            i += Character.charCount(cp)
            when {
                Character.isWhitespace(cp) || isEmojiModifier(cp) -> Unit
                isEmoji(cp) -> emojiCount++
                else -> return false
            }
        }
        return emojiCount > 0
    }

    /**
     * True when [text] is one mail address.
     */
    fun isMail(text: CharSequence?): Boolean =
        text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches()

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of [text]; used for request signatures.
     */
    fun hash(text: String): String = text.toMD5()

    /**
     * [text] with [spans] on the parts marked by [delimiter]; see [setTextSpan].
     */
    fun applySpans(text: CharSequence, spans: List<Any>, delimiter: Char = DEFAULT_SPAN_DELIMITER): SpannableStringBuilder =
        text.setTextSpan(spans, delimiter)

    private fun isEmojiModifier(cp: Int): Boolean =
        cp == 0x200D || cp in 0xFE00..0xFE0F || cp == 0x20E3 || cp in 0xE0020..0xE007F

    private fun isEmoji(cp: Int): Boolean =
        cp in 0x1F000..0x1FAFF || cp in 0x2600..0x27BF || cp in 0x2300..0x23FF ||
            cp in 0x2B00..0x2BFF || cp in 0x2190..0x21FF || cp in 0x2934..0x2935 ||
            cp == 0x00A9 || cp == 0x00AE || cp == 0x203C || cp == 0x2049 || cp == 0x2122 ||
            cp == 0x2139 || cp == 0x3030 || cp == 0x303D || cp == 0x3297 || cp == 0x3299 ||
            cp in 0x25AA..0x25FE
}

/**
 * The character that marks spanned parts in texts given to [setTextSpan] and [EmojiDetector.applySpans].
 */
const val DEFAULT_SPAN_DELIMITER = '#'

/**
 * A copy of this text without the [delimiter] characters, where every part that was enclosed by a
 * pair of delimiters carries all [spans]. For example "Hello #you#" gives "Hello you" with the
 * spans on "you". Text without delimiters comes back unchanged; an unpaired delimiter is dropped.
 */
fun CharSequence.setTextSpan(spans: List<Any>, delimiter: Char = DEFAULT_SPAN_DELIMITER): SpannableStringBuilder {
    val builder = SpannableStringBuilder()
    val ranges = mutableListOf<IntRange>()
    var start = -1
    for (c in this) {
        if (c == delimiter) {
            if (start < 0) {
                start = builder.length
            } else {
                ranges.add(start until builder.length)
                start = -1
            }
        } else {
            builder.append(c)
        }
    }
    ranges.forEachIndexed { index, range -> builder.setSpans(spans, range.first, range.last + 1, index > 0) }
    return builder
}

/**
 * This text with all [spans] over its whole length.
 */
fun CharSequence.toSpannableStringBuilder(spans: List<Any>): SpannableStringBuilder =
    SpannableStringBuilder(this).apply { setSpans(spans, 0, length, false) }

/**
 * This text with all [spans] on every run of digits, e.g. "12 votes" has them on "12".
 */
fun CharSequence.highlightNumbers(spans: List<Any>): SpannableStringBuilder {
    val builder = SpannableStringBuilder(this)
    Regex("\\d+").findAll(this).forEachIndexed { index, match ->
        builder.setSpans(spans, match.range.first, match.range.last + 1, index > 0)
    }
    return builder
}

/**
 * Whether the text holds only emoji (and whitespace); see [EmojiDetector.isEmojiOnly].
 */
val CharSequence.isOnlyEmoji: Boolean
    get() = EmojiDetector.isEmojiOnly(this)

/**
 * Whether any character is half-width: ASCII (space to tilde) or half-width katakana and
 * punctuation (U+FF61 to U+FF9F).
 */
fun CharSequence.containsAnyHalfWidth(): Boolean = any { it in ' '..'~' || it in '\uFF61'..'\uFF9F' }

/**
 * This text without control characters (tab and line feed stay) and without unpaired surrogate
 * halves, which servers reject.
 */
fun String.sanitize(): String {
    val builder = StringBuilder(length)
    var i = 0
    while (i < length) {
        val c = this[i]
        when {
            Character.isHighSurrogate(c) && i + 1 < length && Character.isLowSurrogate(this[i + 1]) -> {
                builder.append(c).append(this[i + 1])
                i++
            }
            Character.isSurrogate(c) -> Unit
            Character.isISOControl(c) && c != '\n' && c != '\t' -> Unit
            else -> builder.append(c)
        }
        i++
    }
    return builder.toString()
}

/**
 * Lower-case hex MD5 of the UTF-8 bytes of this string.
 */
fun String.toMD5(): String =
    MessageDigest.getInstance("MD5").digest(toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

/**
 * Sets every span on start until end. A span object can mark only one range, so for later ranges
 * ([copy]) character styles are set through a wrapper; other span kinds move to the last range.
 */
private fun SpannableStringBuilder.setSpans(spans: List<Any>, start: Int, end: Int, copy: Boolean) {
    for (span in spans) {
        val target = if (copy && span is CharacterStyle) CharacterStyle.wrap(span) else span
        setSpan(target, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
