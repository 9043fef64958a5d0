package com.zalvaza.himabu.setting.item

import android.app.Application
import android.content.Context
import android.content.Intent
import com.zalvaza.himabu.passcode.PasscodeActivity
import com.zalvaza.himabu.setting.item.base.SwitchBinder
import lib.passcode.lock.PasscodeLockManager

/**
 * パスコードロックのスイッチ。
 *
 * オンにするとパスコード登録画面 (PasscodeActivity mode 1) を開き、登録が済んだ時点で画面側が
 * prefs.passcodeEnabled を立てる。オフにすると保存済みのパスコードを消してロックを解除する。
 * オンのとき SettingsActivity はこの行の下にパスコード変更の行を足す。
 */
class PasscodeItem(titleTextId: Int) : SwitchBinder(titleTextId = titleTextId) {

    override fun onCheckedChanged(context: Context, isChecked: Boolean) {
        if (isChecked) {
            // 登録フロー。戻ってきたとき SettingsActivity.onResume が一覧を組み直すので、
            // 登録をやめた場合もスイッチは prefs の値に戻る。
            context.startActivity(
                Intent(context, PasscodeActivity::class.java).putExtra("mode", MODE_REGISTER)
            )
        } else {
            prefs.passcodeEnabled = false
            prefs.passcode = ""
            PasscodeLockManager.getInstance(context.applicationContext as Application).disable()
        }
    }

    /**
     * The switch mirrors prefs.passcodeEnabled and is always enabled.
     */
    override fun refresh() {
        switchView?.isEnabled = true
        switchView?.isChecked = prefs.passcodeEnabled
    }

    companion object {
        /** PasscodeActivity の "mode": 1 = 登録, 2 = 変更 */
        const val MODE_REGISTER = 1
        const val MODE_CHANGE = 2
    }
}
