/*
 * Builds the account row of the settings list. It inflates the shared action layout, shows the
 * current user's avatar, and shows an important mark unless that user is registered. A throttled
 * click opens AccountSettingActivity. The user is read once, when createView runs, so the row
 * shows that snapshot until it is built again.
 */
package com.zalvaza.himabu.setting.item

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.setting.activity.AccountSettingActivity
import com.zalvaza.himabu.setting.item.base.AccountAwareView
import com.zalvaza.himabu.util.loadUserAvatar
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener

class AccountSettingItem : AccountAwareView() {

    override fun createView(context: Context, parent: ViewGroup?): View {
        // account.currentUser may be null. The avatar loader and the mark check below both receive that
        // null as is.
        val user = account.currentUser

        // attachToRoot is false, so the caller decides where the returned view is added.
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_setting_action, parent, false)

        // ===== タイトル =====
        view.findViewById<TextView>(R.id.textTitle)
            .setText(context.getString(R.string.account_setting_title))

        // ===== アバター =====
        val imageView = view.findViewById<ImageView>(R.id.imageIcon)
        imageView.loadUserAvatar(user)

        // ===== 重要マーク =====
        val mark = view.findViewById<View>(R.id.imageImportantMark)

        // The mark is hidden only when a user exists and isRegistered returns true; a null user
        // and an unregistered user both leave it visible.
        mark.visibility = if (user?.isRegistered() == true) View.GONE else View.VISIBLE

        // ===== クリック =====
        view.setOnThrottledClickListener(
            action = { openAccountSettings(context) }
        )

        return view
    }

    private fun openAccountSettings(context: Context) {
        context.startActivity(
            Intent(context, AccountSettingActivity::class.java)
        )
    }
}
