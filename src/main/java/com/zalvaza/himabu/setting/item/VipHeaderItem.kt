/*
 * Builds the VIP header for the settings screen, or returns null when it must be hidden. The
 * visibility checks on account.currentUser run in order, and the inflated view gets GoVipAction
 * through the throttled click helper, which calls navigator.openVip.
 */
package com.zalvaza.himabu.setting.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.navigation.Navigator
import com.zalvaza.himabu.setting.item.base.AccountAwareView
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction

/**
 * VIPヘッダー
 * - アカウント設定時だけ表示
 * - VIPのときは表示しない
 * - メール未認証のときは表示しない
 */
class VipHeaderItem(private val navigator: Navigator) : AccountAwareView() {
    override fun createView(context: Context, group: ViewGroup?): View? {
        // ユーザ設定なしの場合、スキップ
        val user = account.currentUser ?: return null
        // VIPの場合は、スキップ
        if (user.vip) {
            return null
        }
        // メール未認証の場合は、スキップ
        if (!user.email.isNullOrEmpty() && user.emailConfirmed != true) {
            return null
        }
        val view = LayoutInflater.from(context).inflate(R.layout.item_setting_vip_header, group, false)
        view.setOnClickAction(GoVipAction(navigator))
        return view
    }

    private class GoVipAction(private val navigator: Navigator) : () -> Unit {
        override fun invoke() {
            navigator.openVip()
        }
    }
}
