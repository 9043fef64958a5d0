/*
 * Screen callbacks the presenter drives: loading indicator, row list, the enable alert, and errors
 * through ErrorHandler.
 */
package com.zalvaza.himabu.groupnotificationsetting

import com.zalvaza.himabu.base.ErrorHandler

interface GroupNotificationSettingView : ErrorHandler {
    fun showLoading()
    fun hideLoading()
    fun showSettings(settings: List<GroupNotificationSetting>)
    fun showNotificationAlert(setting: GroupNotificationSetting)
}
