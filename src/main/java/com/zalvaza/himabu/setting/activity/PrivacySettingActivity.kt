/*
 * Builds the privacy settings list on every resume. It holds a fixed set of switches and a
 * passcode entry, each followed by an IndexHolder description, and adds the ID-check pair only
 * when config.isIdCardCheckEnabled is true. For VIP users it then fetches settings from the server
 * and appends the invisible-footprint switch before refreshing. Non-VIP users get refreshAdapter
 * straight away. Rebuilding on each resume means changes to VIP status or config show up when the
 * user returns to the screen.
 */
package com.zalvaza.himabu.setting.activity

import android.os.Bundle
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.SettingsActivity
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.setting.item.ChatIdCheckItem
import com.zalvaza.himabu.setting.item.FollowSwitchItem
import com.zalvaza.himabu.setting.item.MutualChatSwitchItem
import com.zalvaza.himabu.setting.item.PasscodeItem
import com.zalvaza.himabu.setting.item.PhoneSwitchItem
import com.zalvaza.himabu.setting.item.SwitchSettingItem
import com.zalvaza.himabu.setting.item.base.IndexHolder
import com.zalvaza.himabu.setting.item.base.SettingItem
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.koin.android.ext.android.inject

class PrivacySettingActivity : SettingsActivity() {
    /**
     * Injected through Koin and passed into each switch item that needs it.
     */
    private val userInteractor: AccountRepository by inject()

    private var items: List<SettingItem> = emptyList()
    override fun getItems() = items

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.privacy_setting_title)
    }

    override fun onResume() {
        super.onResume()

        // A null currentUser, or a vip that is not exactly true, counts as non-VIP.
        val isVip = account.currentUser?.vip == true
        val isIdCardEnabled = config.isIdCardCheckEnabled

        // listOfNotNull drops the two null slots when ID check is off. The list then has 8 entries
        // instead of 10, and the remaining items keep their order.
        items = listOfNotNull(
            PhoneSwitchItem(
                userInteractor,
                R.string.privacy_call
            ),
            IndexHolder(R.string.privacy_call_description),

            if (isIdCardEnabled) ChatIdCheckItem(
                userInteractor,
                R.string.privacy_chat_required_id_check
            ) else null,
            if (isIdCardEnabled) IndexHolder(R.string.privacy_chat_required_id_check_description) else null,

            MutualChatSwitchItem(
                userInteractor,
                R.string.privacy_mutual_chat
            ),
            IndexHolder(R.string.privacy_mutual_chat_description),
            FollowSwitchItem(
                userInteractor,
                R.string.privacy_follow
            ),
            IndexHolder(R.string.privacy_follow_description),
            PasscodeItem(R.string.privacy_passcode),
            IndexHolder(R.string.privacy_passcode_description)
        )

        // The VIP-only footprint switch reads vipInvisibleFootprintMode from the notification
        // settings response, so only VIPs trigger this request and its loading dialog.
        if (isVip) {
            progressDialogManager.showMessageRes(R.string.common_loading)
            addDisposable(api.getNotificationSettings()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doFinally { progressDialogManager.dismissDialog() }
                .subscribe({
                    // A null setting adds nothing, so VIPs then see the same list as non-VIPs.
                    it.setting?.let {
                        // Appended after the passcode description, so the footprint switch and its
                        // description always come last.
                        items += listOf(
                            SwitchSettingItem(
                                "vip_invisible_footprint",
                                it.vipInvisibleFootprintMode,
                                R.string.privacy_footprint_setting_title
                            ),
                            IndexHolder(R.string.privacy_footprint_setting_description)
                        )
                    }
                    // Success and error both call refreshAdapter, so the fixed part of the list is
                    // shown even when the request fails.
                    refreshAdapter()
                }, { refreshAdapter() }))
        } else {
            // Non-VIP users have no request to wait for, so the list is shown at once.
            refreshAdapter()
        }
    }
}
