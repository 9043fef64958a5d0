package com.zalvaza.himabu.groupnotificationsetting

import android.view.View
import com.bralevio.himabuThai.R
import jp.bralevio.android.utils.view.ItemBinding
import kotlinx.android.synthetic.main.item_setting_switch.*

class GroupSettingViewHolder(
    private val onItemClick: (GroupNotificationSetting) -> Unit
) : ItemBinding<GroupNotificationSetting>(R.layout.item_setting_switch) {

    override fun onAttach() {
        imageIcon.visibility = View.GONE
        // The switch ignores taps, so the whole row takes the click and the presenter decides
        // whether to toggle or alert.
        switchSwitch.isClickable = false
        bindClick(containerView, onItemClick)
    }

    override fun matches(item: Any): Boolean {
        return item is GroupNotificationSetting
    }

    override fun bindItem(item: GroupNotificationSetting) {
        textTitle.text = context.getString(item.titleRes)
        // Checked only when both flags are true; a row with groupEnabled but rootEnabled off shows
        // unchecked.
        switchSwitch.isChecked = item.rootEnabled &&
                item.groupEnabled
    }
}
