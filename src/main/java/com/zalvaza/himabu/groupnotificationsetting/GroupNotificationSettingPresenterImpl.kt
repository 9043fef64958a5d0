/*
 * Loads the account-wide and per-group notification flags, keeps them as one list of mutable rows,
 * and writes the per-group choices back. loadSettings must succeed first. It zips both API
 * responses into rows and stores them in settings, which toggleSetting, enableSetting and
 * saveSettings later change or read in place. Clicking a row whose account-wide flag is off asks
 * the view for an alert instead of toggling it. Every change is redrawn by passing the same list
 * to the view again.
 */
package com.zalvaza.himabu.groupnotificationsetting

import app.imageloader.ignoreResult
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.api.HimabuApi
import com.zalvaza.himabu.api.response.NotificationSettingsResponse
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

class GroupNotificationSettingPresenterImpl(
    private val view: GroupNotificationSettingView,
    private val api: HimabuApi,
    private val groupId: Long,
    private val showJoinRequest: Boolean
) : GroupNotificationSettingPresenter {

    /**
     * Empty until loadSettings succeeds; the row objects are shared with the view and mutated in
     * place.
     */
    private var settings: List<GroupNotificationSetting> = emptyList()

    override fun loadSettings() {
        view.showLoading()
        // Both requests must succeed; if either fails, showError runs and settings keeps its old
        // value.
        val disposable = Single.zip(
            api.getNotificationSettings(),
            api.getGroupNotificationSettings(groupId),
            BiFunction<NotificationSettingsResponse, NotificationSettingsResponse, List<GroupNotificationSetting>> { rootSettingsResponse, settingsResponse ->
                listOfNotNull(
                    GroupNotificationSetting(
                        NotificationMode.POST,
                        R.string.notification_when_group_new_post_detail,
                        rootSettingsResponse.setting?.notificationGroupPost ?: false,
                        settingsResponse.setting?.notificationGroupPost ?: false
                    ),
                    GroupNotificationSetting(
                        NotificationMode.JOIN,
                        R.string.notification_when_group_new_member_detail,
                        rootSettingsResponse.setting?.notificationGroupJoin ?: false,
                        settingsResponse.setting?.notificationGroupJoin ?: false
                    ),
                    if (showJoinRequest) {
                        GroupNotificationSetting(
                            NotificationMode.JOIN_REQUEST,
                            R.string.notification_when_group_join_request_detail,
                            rootSettingsResponse.setting?.notificationGroupRequest ?: false,
                            settingsResponse.setting?.notificationGroupRequest ?: false
                        )
                    } else {
                        // not enabled
                        null
                    }
                )
            }
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { view.hideLoading() }
            .subscribe({
                this.settings = it
                renderSettings()
            }, { view.showError(it) })
        view.addDisposable(disposable)
    }

    override fun enableSetting(setting: GroupNotificationSetting) {
        view.showLoading()
        // Sends the mode's key with value 1; only on success are both flags set, so the row then
        // renders as checked.
        val disposable = api.setNotificationEnable(setting.mode.key, 1)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { view.hideLoading() }
            .subscribe({
                setting.rootEnabled = true
                setting.groupEnabled = true
                renderSettings()
            }, { view.showError(it) })
        view.addDisposable(disposable)
    }

    override fun saveSettings() {
        // Each mode goes out as 1 or 0 from groupEnabled, or null when its row is absent, e.g.
        // JOIN_REQUEST when showJoinRequest is false or before any load. Errors are dropped and no
        // loading UI is shown, as this runs from onPause.
        api.setGroupNotificationSettings(
            groupId,
            findSettingValue(NotificationMode.POST),
            findSettingValue(NotificationMode.JOIN),
            findSettingValue(NotificationMode.JOIN_REQUEST)
        ).subscribeOn(Schedulers.io())
            .subscribe({}, {})
            .ignoreResult("Can be called on leave page")
    }

    override fun onSettingClick(setting: GroupNotificationSetting) {
        // A row whose account-wide flag is off is not toggled; the view offers to enable that mode
        // instead.
        if (!setting.rootEnabled) {
            view.showNotificationAlert(setting)
        } else {
            toggleSetting(setting)
        }
    }

    private fun toggleSetting(setting: GroupNotificationSetting) {
        // Only the local flag changes; nothing is sent until saveSettings.
        setting.groupEnabled = !setting.groupEnabled
        renderSettings()
    }

    private fun renderSettings() {
        view.showSettings(settings)
    }

    private fun findSettingValue(mode: NotificationMode): Int? {
        val setting = settings.find { it.mode == mode }
        return if (setting != null) {
            if (setting.groupEnabled) 1 else 0
        } else {
            null
        }
    }
}
