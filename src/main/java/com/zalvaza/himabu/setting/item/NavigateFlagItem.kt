/*
 * Settings row with an arrow; a click ignores its context and calls navigator.openFollowList with
 * the constructor's useBrowser flag and a fixed true.
 */
package com.zalvaza.himabu.setting.item

import android.content.Context
import com.zalvaza.himabu.navigation.Navigator
import com.zalvaza.himabu.setting.item.base.SettingItem2

/**
 * Navigate Flag項目
 *
 * - 設定をクリックすると別画面へ遷移する
 */
class NavigateFlagItem(
        private val navigator: Navigator, private val useBrowser: Boolean, title: Int, image: Int
) : SettingItem2(title, image, showArrow = true) {
    override fun onClick(context: Context) {
        navigator.openFollowList(useBrowser, true)
    }
}
