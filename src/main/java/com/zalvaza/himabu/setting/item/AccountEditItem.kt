/*
 * A settings row whose click depends on a flag fixed at construction: when set, it starts
 * AccountEditActivity; otherwise it asks the navigator to open data takeover with true. Title and
 * icon go straight to SettingItem2.
 */
package com.zalvaza.himabu.setting.item

import android.content.Context
import android.content.Intent
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zalvaza.himabu.account.activity.AccountEditActivity
import com.zalvaza.himabu.navigation.Navigator
import com.zalvaza.himabu.setting.item.base.SettingItem2

class AccountEditItem(
    private val navigator: Navigator,
    private val openAccountEdit: Boolean,
    @StringRes titleTextId: Int,
    @DrawableRes iconId: Int
) : SettingItem2(
    titleTextId = titleTextId,
    iconId = iconId
) {

    override fun onClick(context: Context) {
        if (openAccountEdit) {
            context.startActivity(Intent(context, AccountEditActivity::class.java))
        } else {
            navigator.openDataTakeover(true)
        }
    }

}
