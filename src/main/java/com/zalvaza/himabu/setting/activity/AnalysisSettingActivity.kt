/*
 * Shows the terms, license and analysis policy settings, built from the notification settings
 * fetched from the API. Each onResume shows a loading dialog and starts the request. When a
 * response arrives, the items field is replaced and refreshAdapter rebuilds the list through
 * getItems.
 */
package com.zalvaza.himabu.setting.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.SettingsActivity
import com.zalvaza.himabu.setting.item.LicenseItem
import com.zalvaza.himabu.setting.item.SwitchSettingItem
import com.zalvaza.himabu.setting.item.TermsItem
import com.zalvaza.himabu.setting.item.base.CountHolder
import com.zalvaza.himabu.setting.item.base.IndexHolder
import com.zalvaza.himabu.setting.item.base.SettingItem
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class AnalysisSettingActivity : SettingsActivity() {
    /**
     * Empty until the first load with a non-null setting. getItems returns it unchanged.
     */
    private var items: List<SettingItem> = emptyList()

    override fun getItems(): List<SettingItem> {
        return items
    }

    /**
     * Failed requests are ignored. The items keep their last value, which is empty if no load has
     * succeeded, and refreshAdapter is not called.
     */
    private object ErrorIgnoringConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setTitle(R.string.setting_title_analysis_policy)
    }

    override fun onResume() {
        super.onResume()

        // The dialog is shown before the subscription. doFinally dismisses it on success, on error
        // and on disposal.
        progressDialogManager.showMessageRes(R.string.common_loading)
        // subscribeOn moves the request to the IO scheduler, and observeOn delivers the response
        // on the main thread, where items and the adapter are changed.
        addDisposable(
            api.getNotificationSettings()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doFinally { progressDialogManager.dismissDialog() }
            .subscribe(
            { response ->
                val setting = response.setting
                // A null setting keeps the previous items, but refreshAdapter still runs.
                if (null !== setting)
                    items = listOf(
                        CountHolder(R.string.setting_header_term_or_policy),
                        TermsItem(navigator),
                        LicenseItem(navigator),
                        CountHolder(R.string.setting_header_analysis_policy_switch),
                        SwitchSettingItem(
                            "privacy_mode", setting.privacyMode,
                            R.string.setting_title_analysis_policy_switch, R.drawable.ic_analysis
                        ),
                        IndexHolder(R.string.setting_description_analysis_policy_switch)
                    )
                refreshAdapter()
            },
            ErrorIgnoringConsumer
            ))
    }

    companion object {
        /**
         * Builds an explicit intent for this screen; the caller starts it.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, AnalysisSettingActivity::class.java)
        }
    }
}
