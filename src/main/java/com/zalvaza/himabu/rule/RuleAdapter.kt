/*
 * Binds each rule string into an item_rule row, numbering it by adapter position and styling
 * position 0 as the highlighted rule. Two oval backgrounds are created lazily and reused for every
 * row this instance binds.
 */
package com.zalvaza.himabu.rule

import com.bralevio.himabuThai.R
import app.imageloader.drawable.RoundedBackgroundDrawable as OvalDrawable
import jp.bralevio.android.utils.view.ItemBinding
import jp.bralevio.android.utils.view.color as getColor
import jp.bralevio.android.utils.view.lazyNone
import kotlinx.android.synthetic.main.item_rule.*

class RuleAdapter : ItemBinding<String>(R.layout.item_rule) {

    override fun matches(item: Any): Boolean {
        return item is String
    }

    override fun bind(item: String) {
        // The first rule is highlighted as the important one
        val important = bindingPosition == 0
        textRuleNumber.let { view ->
            view.text = if (important) "!" else bindingPosition.toString()
            view.background = if (important) bgImportant else bgNormal
            // The text colour is chosen by the same flag as the background so the two stay paired.
            view.setTextColor(view.getColor(if (important) R.color.rule_text_important else R.color.rule_text_normal))
        }
        textRuleContent.let { view ->
            view.text = item
        }
    }

    // Created on first access and then shared by every row bound by this instance.
    private val bgImportant: OvalDrawable by lazyNone {
        OvalDrawable(resources = resources, fillColor = R.color.rule_bg_important)
    }

    private val bgNormal: OvalDrawable by lazyNone {
        OvalDrawable(resources = resources, fillColor = R.color.rule_bg_normal)
    }
}
