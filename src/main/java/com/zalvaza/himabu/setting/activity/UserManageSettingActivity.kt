package com.zalvaza.himabu.setting.activity

import android.os.Bundle
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.SettingsActivity
import com.zalvaza.himabu.block.BlockingActivity
import com.zalvaza.himabu.follow.activity.FollowRequestActivity
import com.zalvaza.himabu.setting.item.ActivityItem
import com.zalvaza.himabu.setting.item.NavigateFlagItem
import com.zalvaza.himabu.setting.item.base.SettingItem

class UserManageSettingActivity : SettingsActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.setting_title_user_management)
    }

    /**
     * Items appear in this order. Both NavigateFlagItems open the follow list and differ
     * only in the flag passed to openFollowList. false pairs with the follower-list label and true with the
     * following-list label.
     */
    override fun getItems(): List<SettingItem> {
        return listOf(
            ActivityItem(BlockingActivity::class.java, R.string.blocking_users, R.drawable.ic_stop),
            ActivityItem(FollowRequestActivity::class.java, R.string.follow_request_list, R.drawable.ic_clock),
            NavigateFlagItem(
                navigator = navigator,
                useBrowser = false,
                title = R.string.common_follower_list,
                image = R.drawable.ic_heart_square
            ),
            NavigateFlagItem(
                navigator = navigator,
                useBrowser = true,
                title = R.string.common_following_list,
                image = R.drawable.ic_user2_star
            )
        )
    }
}
