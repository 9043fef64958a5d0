/*
 * Switch row bound to prefs.optionBEnabled: each toggle writes the preference directly, and
 * refresh re-enables the switch and reads its checked state back.
 */
package com.zalvaza.himabu.setting.item

import android.content.Context
import com.zalvaza.himabu.setting.item.base.SwitchBinder

/**
 * スイッチ設定B
 */
class OptionSwitchItemB(title: Int, image: Int) : SwitchBinder(title, image) {
    override fun onCheckedChanged(context: Context, isChecked: Boolean) {
        // 設定を切り替え
        prefs.optionBEnabled = isChecked
    }

    override fun refresh() {
        switchView?.isEnabled = true
        switchView?.isChecked = prefs.optionBEnabled
    }
}
