/*
 * A general settings row that forwards each click to a lambda given at construction. Callers
 * choose the icon tint, arrow, divider, badge and new mark, and the tint defaults to the normal
 * settings icon colour.
 */
package com.zalvaza.himabu.setting.item

import android.content.Context
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.setting.item.base.SettingItem2

class ClickItem(
    titleTextId: Int,
    iconId: Int,
    iconColorId: Int = R.color.settings_ic_normal,
    showArrow: Boolean = false,
    showDivider: Boolean = false,
    showBadge: Boolean = false,
    showNewMark: Boolean = false,
    private val onClick: () -> Unit
) : SettingItem2(
    titleTextId = titleTextId,
    iconId = iconId,
    iconColorId = iconColorId,
    showArrow = showArrow,
    showDivider = showDivider,
    showBadge = showBadge,
    showNewMark = showNewMark
) {
    override fun onClick(context: Context) {
        onClick.invoke()
    }
}
