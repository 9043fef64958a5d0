/*
 * A list item binding that shows how many reviews are unapproved. matches accepts only
 * UnapprovedCountItem entries. onAttach registers onItemClick on the row through
 * itemView.bindClick. bindItem formats the count into a string resource and passes that text to
 * applySpans with a text_blue foreground span and a bold style span.
 */
package com.zalvaza.himabu.review

import android.graphics.Typeface
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import com.bralevio.himabuThai.R
import jp.bralevio.android.utils.view.ItemBinding
import jp.bralevio.android.utils.view.color as getColor
import kotlinx.android.synthetic.main.item_review_header.*
import app.imageloader.text.setTextSpan as applySpans

class ReviewHeaderView(
    private val onItemClick: () -> Unit
) : ItemBinding<ReviewHeaderView.UnapprovedCountItem>(R.layout.item_review_header) {

    class UnapprovedCountItem(val count: Int)

    override fun matches(item: Any) = item is UnapprovedCountItem

    override fun onAttach() {
        itemView.bindClick { onItemClick() }
    }

    override fun bindItem(item: UnapprovedCountItem) {
        textTitle.text = context.getString(R.string.review_unaccepted_count, item.count)
            .applySpans(listOf(ForegroundColorSpan(context.getColor(R.color.text_blue)),
                StyleSpan(Typeface.BOLD)))
    }
}
