/*
 * The top-level settings screen. It lists header items, the account entry, links to the app,
 * contact/terms and review screens, a VIP switch, a JP-only photo book link and a tooltip.
 * getItems builds a new list on each call, so the config and preferences at that moment decide
 * what is included. onActivityResult refreshes the adapter only when IdCardCheckManager recognises
 * the result as coming from its guide.
 */
package com.zalvaza.himabu.setting.activity

import android.content.Intent
import android.os.Bundle
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.DeviceInfo
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.base2.SettingsActivity
import com.zalvaza.himabu.idcardcheck.IdCardCheckManager
import com.zalvaza.himabu.photobooks.PhotoBooksActivity
import com.zalvaza.himabu.setting.item.AccountSettingItem
import com.zalvaza.himabu.setting.item.ActivityItem
import com.zalvaza.himabu.setting.item.EmailConfirmHeaderItem
import com.zalvaza.himabu.setting.item.TooltipItem
import com.zalvaza.himabu.setting.item.VipHeaderItem
import com.zalvaza.himabu.setting.item.VipSwitchItem
import com.zalvaza.himabu.setting.item.base.SettingItem
import org.koin.android.ext.android.inject

class SettingActivity : SettingsActivity() {
    private val device: DeviceInfo by inject()
    private val idCardCheckNavigator: IdCardCheckManager by inject()

    /**
     * The photo book entry exists only for the JP server type. filterNotNull removes its null
     * slot, so the returned list never contains nulls.
     */
    override fun getItems(): List<SettingItem> {
        // The order of this list is the order in which entries are given to the base class. The
        // photo book slot sits between contact/terms and review.
        return listOf(
            EmailConfirmHeaderItem(),
            VipHeaderItem(navigator),
            AccountSettingItem(),
            ActivityItem(
                AppSettingActivity::class.java,
                R.string.setting_title_app,
                R.drawable.ic_device
            ),
            VipSwitchItem(navigator),
            ActivityItem(
                InformationSettingActivity::class.java,
                R.string.setting_title_contact_and_terms,
                R.drawable.ic_doc_list
            ),
            if (config.serverType == HimabuConfig.ServerType.JP) ActivityItem(PhotoBooksActivity::class.java, R.string.photo_book_title, R.drawable.ic_book) else null,
            ActivityItem(
                ReviewSettingActivity::class.java,
                R.string.setting_title_himabu_review,
                R.drawable.ic_chat_heart
            ),
            TooltipItem(prefs,device)
        ).filterNotNull()
    }

    /**
     * super is called first so the base class handles the result before the ID-check test.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any request/result pair that isGuideResult rejects is ignored here, and the adapter is
        // left as it is.
        if (idCardCheckNavigator.isGuideResult(requestCode, resultCode)) {
            refreshAdapter()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.setting_title)
    }
}
