/*
 * Builds a VIP switch whose position comes from account.currentUser.vip and is reset to that value
 * whenever the user moves it. Turning it on opens the VIP screen through the navigator. Turning it
 * off shows a cancel dialog whose confirm button opens the url_subscription_off web page.
 */
package com.zalvaza.himabu.setting.item

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.appcompat.app.AlertDialog
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.navigation.Navigator
import com.zalvaza.himabu.setting.item.base.AccountAwareView

/**
 * VIPスイッチ
 * - VIP/VIP以外で表示を変える
 */
class VipSwitchItem(private val navigator: Navigator) : AccountAwareView() {
    override fun createView(context: Context, group: ViewGroup?): View {
        // The user is read once, when the view is built, so later VIP changes show only after
        // createView runs again.
        val user = account.currentUser
        val view = LayoutInflater.from(context).inflate(R.layout.item_setting_vip_switch, group, false)

        // スイッチ
        val vipSwitch = view.findViewById<CompoundButton>(R.id.switchVip)
        // A missing user reads as non-VIP, so the switch starts off.
        vipSwitch.isChecked = user != null && user.vip
        vipSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, on: Boolean) {
                // 表示を戻す
                vipSwitch.isChecked = user != null && user.vip

                // on is the value the user moved to, not the reset value above.
                if (on) {
                    navigator.openVip()
                } else {
                    showCancelDialog(context)
                }
            }
        })

        return view
    }

    /**
     * Confirming opens the subscription web page through the navigator, and cancel only closes the
     * dialog.
     */
    private fun showCancelDialog(context: Context) {
        AlertDialog.Builder(context)
                .setTitle(R.string.vip_cancel_alert_title)
                .setMessage(R.string.vip_cancel_alert_message)
                .setPositiveButton(R.string.vip_cancel_alert_positive_button, DialogInterface.OnClickListener { _, _ ->
                    val url = context.getString(R.string.url_subscription_off)
                    navigator.openWeb(url)
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show()
    }
}
