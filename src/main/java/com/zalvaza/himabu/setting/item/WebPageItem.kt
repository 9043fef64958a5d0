/*
 * Settings row with an arrow that opens its fixed url through navigator.openWeb, with the row's
 * title string read from titleRes using the click's context.
 */
package com.zalvaza.himabu.setting.item

import android.content.Context
import com.zalvaza.himabu.navigation.Navigator
import com.zalvaza.himabu.setting.item.base.SettingItem2

/**
 * WEBページ遷移アイテム
 */
class WebPageItem(private val navigator: Navigator, private val url: String, title: Int, image: Int) : SettingItem2(title, image, showArrow = true) {

    override fun onClick(context: Context) {
        navigator.openWeb(url, context.getString(titleRes))
    }
}
