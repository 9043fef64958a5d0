/*
 * Mirrors the chat-image auto-delete preference in a switch: a toggle writes
 * prefs.messageImageAutoDeleteSettingEnabled directly, and refresh shows the stored value.
 */
package com.zalvaza.himabu.setting.item

import android.content.Context
import com.zalvaza.himabu.setting.item.base.SwitchBinder

/**
 * チャットで送る画像を自動で消す設定。オフなら通常の画像として送る
 */
class ImageAutoDeleteItem(title: Int, image: Int) : SwitchBinder(title, image) {
    override fun onCheckedChanged(context: Context, isChecked: Boolean) {
        // 設定を切り替え
        prefs.messageImageAutoDeleteSettingEnabled = isChecked
    }

    override fun refresh() {
        // Without a switch view, both assignments are skipped.
        switchView?.isEnabled = true
        switchView?.isChecked = prefs.messageImageAutoDeleteSettingEnabled
    }
}
