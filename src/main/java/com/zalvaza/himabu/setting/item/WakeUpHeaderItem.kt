/*
 * Stores the on-device reminder switch in prefs.wakeupNotificationEnabled. Turning it off also
 * cancels four reminder kinds through an NNAlarmManager that Koin supplies on each toggle. refresh
 * shows the stored value.
 */
package com.zalvaza.himabu.setting.item

import android.content.Context
import com.zalvaza.himabu.alarm.NNAlarmManager
import com.zalvaza.himabu.setting.item.base.SwitchBinder
import org.koin.standalone.get

/**
 * ふかし（端末内のリマインド通知）のスイッチ。通知設定の「ふかし」欄の先頭に置く。
 * サーバーではなく prefs.wakeupNotificationEnabled に保存し、NNAlarmManager がそれを見てアラームを組む。
 */
class WakeUpHeaderItem(titleTextId: Int) : SwitchBinder(titleTextId = titleTextId) {
    /**
     * Turning the switch on only stores the flag; no alarm is armed here.
     */
    override fun onCheckedChanged(context: Context, isChecked: Boolean) {
        // 設定を切り替え
        prefs.wakeupNotificationEnabled = isChecked
        // Turning it off also cancels the reminders already armed.
        if (!isChecked) get<NNAlarmManager>().run { cancelHima(context); cancelDiscover(context); cancelFollowing(context); cancelGroup(context) }
    }

    override fun refresh() {
        // The switch stays enabled whatever the stored value is.
        switchView?.isEnabled = true
        switchView?.isChecked = prefs.wakeupNotificationEnabled
    }
}
