/*
 * A fixed action row that opens the licence page in the in-app web screen; SettingsActivity calls
 * onClick when the row is tapped.
 */
package com.zalvaza.himabu.setting.item

import android.content.Context
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.navigation.Navigator
import com.zalvaza.himabu.setting.item.base.SettingItem2

/**
 * ライセンス（利用しているオープンソースのライセンス表記）。TermsItem と同じく、
 * タイトルとアイコンは固定で、ページはアプリ内のWeb画面で開く。
 */
class LicenseItem(
    private val navigator: Navigator
) : SettingItem2(
    titleTextId = R.string.license_title,
    iconId = R.drawable.ic_doc_list,
    showArrow = true
) {

    override fun onClick(context: Context) {
        // Both the url and the title are read from the tapping context, so they follow that
        // context's current locale.
        navigator.openWeb(
            url = context.getString(R.string.url_license),
            title = context.getString(R.string.license_title)
        )
    }
}
