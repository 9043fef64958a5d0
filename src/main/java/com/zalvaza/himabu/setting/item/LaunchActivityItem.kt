/*
 * Settings row with an arrow, and a badge when notificationEnabled is true; a click ignores its
 * context and passes the Activity captured at construction to launcher.checkIdCard.
 */
package com.zalvaza.himabu.setting.item

import android.app.Activity
import android.content.Context
import com.zalvaza.himabu.setting.item.base.SettingItem2

/**
 * アクティビティを渡して処理を実行するアイテム
 */
class LaunchActivityItem(private val activity: Activity, title: Int, image: Int, notificationEnabled: Boolean) : SettingItem2(title, image, showArrow = true, showNewMark = false, showBadge = notificationEnabled) {
    override fun onClick(context: Context) {
        launcher.checkIdCard(activity)
    }
}
