/*
 * An icon-less arrow row whose tap starts PasscodeActivity in change mode; the mode value is taken
 * from PasscodeItem.MODE_CHANGE, so the passcode rows share one set of mode constants.
 */
package com.zalvaza.himabu.setting.item

import android.content.Context
import android.content.Intent
import com.zalvaza.himabu.passcode.PasscodeActivity
import com.zalvaza.himabu.setting.item.base.SettingItem2

/**
 * パスコード変更の行。SettingsActivity がオンの PasscodeItem の直後に足す。タイトルだけでアイコンはない。
 * タップでパスコード変更画面 (PasscodeActivity mode 2: 現在のコード → 新しいコード → 確認) を開く。
 */
class TitledActionItem(titleTextId: Int) : SettingItem2(
    titleTextId = titleTextId,
    showArrow = true
) {
    override fun onClick(context: Context) {
        context.startActivity(
            Intent(context, PasscodeActivity::class.java).putExtra("mode", PasscodeItem.MODE_CHANGE)
        )
    }
}
