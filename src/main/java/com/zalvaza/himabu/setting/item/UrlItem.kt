/*
 * A settings row with an arrow that hands its fixed url to navigator.openUrl on click. Unlike
 * FaqItem, it passes no title and shows no dialog first.
 */
package com.zalvaza.himabu.setting.item

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zalvaza.himabu.navigation.Navigator
import com.zalvaza.himabu.setting.item.base.SettingItem2

class UrlItem(
    private val navigator: Navigator,
    private val url: String,
    @StringRes titleTextId: Int,
    @DrawableRes iconId: Int
) : SettingItem2(
    titleTextId = titleTextId,
    iconId = iconId,
    showArrow = true
) {
    override fun onClick(context: Context) {
        navigator.openUrl(url = url)
    }
}
