/*
 * Binds a settings row with a title, a tinted icon and a click action, all read from the item on
 * each bind. The click handler is set in bindItem rather than onAttach, so each row runs its own
 * item's callback.
 */
package com.zalvaza.himabu.items

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.bralevio.himabuThai.R
import jp.bralevio.android.utils.view.ItemBinding
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction
import kotlinx.android.synthetic.main.item_setting_action.*

class SettingActionDelegate : ItemBinding<SettingActionDelegate.SettingActionItem>(R.layout.item_setting_action) {

    override fun matches(item: Any) = item is SettingActionItem

    override fun bindItem(item: SettingActionItem) {
        textTitle.setText(item.title)
        imageIcon.setImageDrawable(context.getTintedDrawable(item.iconRes, item.iconColor))
        itemView.setOnClickAction(item.onClick)
    }

    // title, iconRes and iconColor are resource ids, resolved against the view's context when the
    // row is bound.
    class SettingActionItem(
            @StringRes val title: Int,
            @DrawableRes val iconRes: Int,
            @ColorRes val iconColor: Int,
            val onClick: () -> Unit
    )
}
