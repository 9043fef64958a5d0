/*
 * A settings row that always shows an arrow and, on click, starts the Activity class it was given.
 * Divider and badge default to off unless the caller sets them.
 */
package com.zalvaza.himabu.setting.item

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zalvaza.himabu.setting.item.base.SettingItem2

class ActivityItem(
    private val activityClass: Class<out Activity>,
    @StringRes titleTextId: Int,
    @DrawableRes iconId: Int,
    showDivider: Boolean = false,
    showBadge: Boolean = false
) : SettingItem2(
    titleTextId = titleTextId,
    iconId = iconId,
    showArrow = true,
    showDivider = showDivider,
    showBadge = showBadge
) {
    override fun onClick(context: Context) {
        // The intent is explicit and carries no extras.
        context.startActivity(Intent(context, activityClass))
    }
}
