/*
 * Binds a guide text and picks its alignment per item: centred when the item asks for it,
 * otherwise NO_GRAVITY, which also undoes any centring left over from a reused row.
 */
package com.zalvaza.himabu.items

import android.view.Gravity
import com.bralevio.himabuThai.R
import jp.bralevio.android.utils.view.ItemBinding
import kotlinx.android.synthetic.main.item_guide_header.*

class GuideHeaderDelegate : ItemBinding<GuideHeaderDelegate.GuideHeaderItem>(R.layout.item_guide_header) {

    override fun matches(item: Any) = item is GuideHeaderItem

    override fun bindItem(item: GuideHeaderItem) = with(textGuide) {
        text = item.text
        gravity = if (item.centered) Gravity.CENTER else Gravity.NO_GRAVITY
    }

    class GuideHeaderItem(
            val text: String,
            val centered: Boolean
    )
}
