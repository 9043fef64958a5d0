/*
 * Renders each profile tab as a bare TextView with its title over its count. Clicks are forwarded
 * with the current binding position. The holder keeps no selection state; it asks isTabSelected on
 * every bind. onAttach applies fixed styling once, and bindItem rebuilds the styled text.
 */
package com.zalvaza.himabu.school

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bralevio.himabuThai.R
import jp.bralevio.android.utils.view.ItemBinding
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.color as getColorCompat
import jp.bralevio.android.utils.view.getThemeAttributeValue as getThemeResourceId
import jp.bralevio.android.utils.view.lazyNone
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction

class ProfileTabViewHolder(
    private val onTabClick: (Int) -> Unit,
    private val isTabSelected: (Int) -> Boolean,
) :
    ItemBinding<ProfileTabViewHolder.ProfileTab>() {
    /**
     * The cast holds because createView always returns a TextView.
     */
    private val textView by lazyNone { itemView as TextView }

    data class ProfileTab(
        val title: Int,
        val count: Int,
    )

    override fun onAttach() {
        textView.run {
            // The tab is at least 52dp tall, with 12sp centered text, 5dp padding and a selectable
            // background.
            minHeight = dpToPx(52f)
            gravity = Gravity.CENTER

            textSize = 12f

            setBackgroundResource(context.getThemeResourceId(com.mopub.mobileads.R.attr.selectableItemBackground))
            dpToPx(5f).also { g ->
                setPadding(g, g, g, g)
            }

            setOnClickAction {
                // bindingPosition is read when the click happens, so the index stays current after
                // the holder is rebound.
                onTabClick(bindingPosition)
            }
        }
    }

    override fun createView(parent: ViewGroup): View = TextView(parent.context)

    override fun matches(item: Any) = item is ProfileTab

    override fun bindItem(item: ProfileTab) {
        val isSelected = isTabSelected(bindingPosition)
        // The title of the selected tab uses the primary color and other titles use text_4, while
        // the count always uses text_3.
        val selectedColor = context.getColorCompat(if (isSelected) R.color.primary else R.color.text_4)
        val greyColor = context.getColorCompat(R.color.text_3)

        // Title line, a small spacer line, then the count in bold and slightly larger
        val builder = SpannableStringBuilder()
        // For a 5-character title and a count of 42, the title span covers 0–6 including its
        // newline, the spacer covers 6–7, and the count covers 7–9.
        val titleStart = builder.length
        builder.append(resources.getString(item.title)).append("\n")
        builder.setSpan(ForegroundColorSpan(selectedColor), titleStart, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        val spacerStart = builder.length
        builder.append("\n")
        // A newline at quarter size leaves a short gap between the title and the count.
        builder.setSpan(RelativeSizeSpan(0.25f), spacerStart, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        val countStart = builder.length
        builder.append(item.count.toString())
        builder.setSpan(RelativeSizeSpan(1.2f), countStart, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        builder.setSpan(StyleSpan(Typeface.BOLD), countStart, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        builder.setSpan(ForegroundColorSpan(greyColor), countStart, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        textView.text = builder
    }
}
