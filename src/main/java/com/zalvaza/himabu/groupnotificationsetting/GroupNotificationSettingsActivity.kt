/*
 * Shows the group notification rows in a RecyclerView built in code and forwards user actions to
 * the presenter. The presenter is built lazily from the intent arguments on first use, which is
 * the loadSettings call in onCreate. Row clicks travel through the view holder to onSettingClick.
 * Loading calls show and dismiss a progress dialog, and each onPause triggers saveSettings.
 */
package com.zalvaza.himabu.groupnotificationsetting

import android.os.Bundle
import android.os.Parcelable
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.api.HimabuApi
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.util.FragmentArgs
import jp.bralevio.android.utils.view.BindingAdapter
import jp.bralevio.android.utils.view.GridSpacingDecoration
import jp.bralevio.android.utils.view.RxAlertDialog
import jp.bralevio.android.utils.view.lazyNone
import kotlinx.android.parcel.Parcelize
import org.koin.android.ext.android.get

class GroupNotificationSettingsActivity : BaseActivity(), GroupNotificationSettingView {
    /**
     * Deferred until first access so intent is available; groupId and showJoinRequest come from
     * Args stored in the intent.
     */
    private val presenterLazy = lazyNone {
        val args = FragmentArgs.readArgs<Args>(intent)
        GroupNotificationSettingPresenterImpl(
            this,
            get<HimabuApi>(),
            args.groupId,
            args.showJoinRequest
        )
    }

    /**
     * Each row's holder passes its item to the presenter's onSettingClick.
     */
    private val adapterLazy = BindingAdapter {
        GroupSettingViewHolder(presenter::onSettingClick)
    }

    override fun showLoading() {
        progressDialogManager.showMessageRes(R.string.common_loading)
    }

    override fun hideLoading() {
        progressDialogManager.dismissDialog()
    }

    override fun showSettings(settings: List<GroupNotificationSetting>) {
        adapterLazy.setItems(settings)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val recyclerView = RecyclerView(this)
        recyclerView.adapter = adapterLazy
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.addItemDecoration(
            GridSpacingDecoration(color = R.color.divider, startSpacing = 1f)
        )
        recyclerView.setHasFixedSize(true)
        setContentView(recyclerView)

        setTitle(R.string.notification_setting_title)

        presenter.loadSettings()
    }

    /**
     * Runs on every pause, so settings are written whenever the screen leaves the foreground, not
     * only on exit.
     */
    override fun onPause() {
        super.onPause()
        presenter.saveSettings()
    }

    /**
     * Only a positive answer passes the filter and calls enableSetting; cancelling does nothing.
     */
    override fun showNotificationAlert(setting: GroupNotificationSetting) {
        addDisposable(
            RxAlertDialog(
                context = this,
                titleRes = 0,
                messageRes = R.string.group_setting_root_notification_alert_message,
                positiveRes = R.string.common_allow,
                negativeRes = R.string.common_cancel
            ).toSingle()
                .filter { it }
                .subscribe({
                    presenter.enableSetting(setting)
                }, {})
        )
    }

    /**
     * Reading this builds the presenter through presenterLazy on first access.
     */
    private val presenter: GroupNotificationSettingPresenter
        get() = presenterLazy.value

    /**
     * Arguments read by FragmentArgs.readArgs when the presenter is created.
     */
    @Parcelize
    class Args(val groupId: Long, val showJoinRequest: Boolean) : Parcelable

}
