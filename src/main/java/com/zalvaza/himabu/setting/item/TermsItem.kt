/*
 * A fixed settings row with the terms title, a document icon and an arrow; on click it asks the
 * navigator to open the terms.
 */
package com.zalvaza.himabu.setting.item

import android.content.Context
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.navigation.Navigator
import com.zalvaza.himabu.setting.item.base.SettingItem2

class TermsItem(
    private val navigator: Navigator
) : SettingItem2(
    titleTextId = R.string.terms_title,
    iconId = R.drawable.ic_doc_text,
    showArrow = true
) {

    override fun onClick(context: Context) {
        navigator.openTerms()
    }
}
