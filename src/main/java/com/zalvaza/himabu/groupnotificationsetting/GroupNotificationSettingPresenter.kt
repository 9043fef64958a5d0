/*
 * Actions the settings screen calls on its presenter: load, click, enable and save.
 */
package com.zalvaza.himabu.groupnotificationsetting

interface GroupNotificationSettingPresenter {
    fun loadSettings()
    fun enableSetting(setting: GroupNotificationSetting)
    fun saveSettings()
    fun onSettingClick(setting: GroupNotificationSetting)
}
