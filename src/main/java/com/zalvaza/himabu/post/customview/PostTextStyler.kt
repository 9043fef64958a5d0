/*
 * Styles a post's TextView in one of two ways chosen by post.color: a plain left-aligned style in
 * the post's text colour, or a centred bold badge on a gradient background with padding and a
 * minimum height tied to screen width. apply sets visibility and text first, then hands off to one
 * style method. Both style methods set the same properties (padding, gravity, typeface, minimum
 * height, colour, background, text size), so a view styled one way is fully overwritten when it is
 * later styled the other way. Font size preferences reach both styles through fontSizeOffset, and
 * hashtag links are added last.
 */
package com.zalvaza.himabu.post.customview

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.post.tag.HashtagUtil
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.color as getColor
import jp.bralevio.android.utils.view.screenSize
import app.imageloader.text.isOnlyEmoji

object PostTextStyler {

    fun apply(textView: TextView, post: Post, isReply: Boolean, prefs: AppPreferences) {
        // Null, empty or whitespace-only text hides the view.
        val hasText = !(post.text ?: "").isBlank()
        textView.visibility = if (hasText) View.VISIBLE else View.GONE
        textView.text = post.text

        // Values below the size of TEXT_COLORS select the plain style; any value at or above it
        // selects the badge style.
        if (post.color < Post.TEXT_COLORS.size) {
            applyPlainStyle(textView, prefs, post, isReply)
        } else {
            applyBadgeStyle(textView, prefs, post, isReply)
        }

        // Replies and posts without text never get hashtag links.
        if (!isReply && hasText) {
            HashtagUtil.linkify(textView)
        }
    }

    private fun computeTextSize(prefs: AppPreferences, post: Post, isReply: Boolean): Float {
        // Emoji-only text gets a fixed large size that ignores the font size preference;
        // otherwise, for example, a non-reply with fontSize 1 and flat size off gets 14 + 4 =
        // 18sp.
        return if (post.text?.isOnlyEmoji == true) {
            if (isReply) 50f else 100f
        } else {
            (if (isReply) 12f else 14f) + fontSizeOffset(prefs, post)
        }
    }

    private fun applyPlainStyle(textView: TextView, prefs: AppPreferences, post: Post, isReply: Boolean) {
        textView.setPadding(0, 0, 0, 0)
        textView.gravity = Gravity.START
        textView.setTypeface(Typeface.DEFAULT)
        textView.minHeight = 0

        textView.setTextColor(textView.getColor(if (prefs.flatFontColorEnabled) R.color.text_1 else post.textColorId))
        textView.background = null
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, computeTextSize(prefs, post, isReply))
    }

    private fun applyBadgeStyle(textView: TextView, prefs: AppPreferences, post: Post, isReply: Boolean) {
        val paddingSize = paddingFor(textView.context, isReply)
        textView.setPadding(paddingSize, paddingSize, paddingSize, paddingSize)
        textView.gravity = Gravity.CENTER
        textView.setTypeface(Typeface.DEFAULT_BOLD)
        // Minimum height is a share of screen width: on a 1080px-wide screen that is 540px for a
        // post and 360px for a reply.
        textView.minHeight = textView.context.screenSize.x/heightDivisor(isReply)

        textView.setTextColor(textView.getColor(R.color.text_1_on_dark))
        // The drawable receives post.color minus 1000, not the raw colour value.
        textView.background = GradientPresetDrawable(textView.context, post.color - 1000)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeFor(prefs, post, isReply))
    }

    private fun textSizeFor(prefs: AppPreferences, post: Post, isReply: Boolean): Float {
        return ((if (isReply) { 14 } else { 16 })
                + fontSizeOffset(prefs, post)).toFloat()
    }

    private fun fontSizeOffset(prefs: AppPreferences, post: Post): Int {
        // Each fontSize step adds 4sp, so fontSize 2 gives +8; flatFontSizeEnabled forces 0, and a
        // negative fontSize shrinks the text.
        return if (prefs.flatFontSizeEnabled) { 0 } else { (post.fontSize * 4) }
    }

    private fun paddingFor(context: Context, isReply: Boolean): Int {
        return context.run { dpToPx(if (isReply) { 20f } else { 40f }) }
    }

    private fun heightDivisor(isReply: Boolean): Int {
        return if (isReply) { 3 } else { 2 }
    }

}
