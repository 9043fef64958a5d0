/*
 * Shows the notification settings screen: creating it warns with a dialog when the system has
 * notifications turned off, and each resume fetches the server's notification settings and
 * rebuilds the item list from them. The list is kept in `items`, which getItems hands to the base
 * SettingsActivity, and refreshAdapter is called after each successful fetch so the screen picks
 * up the new list. The request runs on the io scheduler and delivers on the main thread. A loading
 * dialog is shown before the request starts and is dismissed in doFinally. Errors go to
 * EmptyErrorConsumer, which ignores them, so a failed fetch leaves the previous list on screen.
 */
package com.zalvaza.himabu.setting.activity

import android.os.Build
import android.os.Bundle
import app.qr.util.NotificationChecker
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.SettingsActivity
import com.zalvaza.himabu.common.dialog.SimpleAlertDialog
import com.zalvaza.himabu.setting.item.SoundItem
import com.zalvaza.himabu.setting.item.SwitchSettingItem
import com.zalvaza.himabu.setting.item.WakeUpHeaderItem
import com.zalvaza.himabu.setting.item.base.CountHolder
import com.zalvaza.himabu.setting.item.base.SettingItem
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.IntentUtils as SystemSettingsLauncher

/**
 * Unlike the other settings screens here, the list is not known up front; it comes from the server
 * response.
 */
class NotificationSettingActivity : SettingsActivity() {
    /**
     * Starts empty, so the screen shows no items until the first fetch succeeds; each fetch
     * assigns a new list rather than changing this one.
     */
    private var items: List<SettingItem> = emptyList()
    /**
     * Returns whatever list the latest successful fetch assigned, or the empty initial list.
     */
    override fun getItems() = items

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.notification_setting_title)

        // This check lives in onCreate, not onResume, so it runs once per creation of the
        // activity. Coming back to the screen does not show the dialog again.
        if (!NotificationChecker.areNotificationsEnabled(this)) {
            // The first button opens the system notification settings through
            // SystemSettingsLauncher, and the bottom button only offers "not now". Neither button
            // changes `items`.
            SimpleAlertDialog(
                this,
                R.string.notification_setting_alert_title,
                R.string.notification_setting_alert_description,
                R.drawable.push,
                R.string.notification_allow,
                onFirstActionButtonClick = {
                    SystemSettingsLauncher.openNotificationSettings(this)
                    true
                },
                bottomActionButtonText = R.string.common_not_now
            ).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Shown before subscribing and closed in doFinally, which RxJava runs after success, after
        // error or on dispose, so the dialog does not stay open in any of these cases.
        progressDialogManager.showMessageRes(R.string.common_loading)
        // onResume runs on every return to the screen, so each return starts a fresh request and
        // the list is rebuilt from the newest server values.
        addDisposable(
            api.getNotificationSettings()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doFinally { progressDialogManager.dismissDialog() }
                .subscribe(
                    Consumer {
                        // If the response carries no setting, this block is skipped and `items`
                        // keeps its previous value, but refreshAdapter below still runs.
                        it.setting?.let {
                            // The sound row exists only below Android O (API 26). The ringtone is
                            // found by matching its fileName to the server's notificationSound.
                            // For example, a value equal to one ringtone's fileName shows that
                            // ringtone's name string, while a value with no match (or null) shows
                            // "Unsupported". On O and later the list starts empty instead.
                            items = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) listOf(
                                SoundItem(SoundSettingActivity.Ringtone.values().find { ringtone -> ringtone.fileName == it.notificationSound }?.let { getString(it.nameResId) }
                                    ?: "Unsupported")
                            ) else emptyList()
                            // `+=` on this read-only List builds a new list and reassigns `items`,
                            // appending after the optional sound row. Each SwitchSettingItem gets
                            // a key string, the server's current value for that switch and a label
                            // resource. Each header (CountHolder, or WakeUpHeaderItem for the last
                            // group) comes before the switches of its group, so keep new switches
                            // after the right header.
                            items += listOf(
                                CountHolder(R.string.notification_description),

                                CountHolder(R.string.notification_all),
                                SwitchSettingItem(
                                    "like",
                                    it.notificationLike,
                                    R.string.notification_when_like
                                ),

                                SwitchSettingItem(
                                    "reply",
                                    it.notificationReply,
                                    R.string.notification_when_reply
                                ),
                                SwitchSettingItem(
                                    "repost",
                                    it.notificationRepost,
                                    R.string.notification_when_repost
                                ),
                                SwitchSettingItem(
                                    "follow",
                                    it.notificationFollow,
                                    R.string.notification_when_follow
                                ),
                                SwitchSettingItem(
                                    "follow_request",
                                    it.notificationFollowRequest,
                                    R.string.notification_when_follow_request
                                ),
                                SwitchSettingItem(
                                    "follow_accept",
                                    it.notificationFollowAccept,
                                    R.string.notification_when_follow_request_accept
                                ),
                                SwitchSettingItem(
                                    "follower_group_create",
                                    it.notificationFollowerCreateGroup,
                                    R.string.notification_when_following_create_group
                                ),
                                SwitchSettingItem(
                                    "follower_conference_call",
                                    it.notificationFollowerConferenceCall,
                                    R.string.notification_when_following_create_call
                                ),
                                SwitchSettingItem(
                                    "review",
                                    it.notificationReview,
                                    R.string.notification_when_review
                                ),
                                SwitchSettingItem(
                                    "call_invite",
                                    it.notificationCallInvite,
                                    R.string.notification_when_call_invite
                                ),
                                SwitchSettingItem(
                                    "footprint",
                                    it.notificationFootprint,
                                    R.string.notification_when_footprint
                                ),
                                SwitchSettingItem(
                                    "daily_summary",
                                     it.notificationDailySummary,
                                    R.string.notification_setting_footprint_daily_summary
                                ),

                                //チャット関連
                                CountHolder(R.string.notification_about_chat),
                                SwitchSettingItem(
                                    "chat",
                                    it.notificationChat,
                                    R.string.notification_when_chat

                                ),
                                SwitchSettingItem(
                                    "hima_now",
                                    it.notificationHimaNow,
                                    R.string.notification_when_hima_now
                                ),

                                //グループ関連（オーナー）
                                CountHolder(R.string.notification_about_group_owner),
                                SwitchSettingItem(
                                    "group_request",
                                    it.notificationGroupRequest,
                                    R.string.notification_when_group_join_request
                                ),

                                //グループ関連（メンバー）
                                CountHolder(R.string.notification_about_group_member),
                                SwitchSettingItem(
                                    "group_accept",
                                    it.notificationGroupAccept,
                                    R.string.notification_when_group_join_request_accept
                                ),
                                SwitchSettingItem(
                                    "group_join",
                                    it.notificationGroupJoin,
                                    R.string.notification_when_group_new_member
                                ),
                                SwitchSettingItem(
                                    "group_post",
                                    it.notificationGroupPost,
                                    R.string.notification_when_group_new_post
                                ),
                                SwitchSettingItem(
                                    "group_invite",
                                    it.notificationGroupInvite,
                                    R.string.notification_when_group_invite
                                ),
                                SwitchSettingItem(
                                    "group_call",
                                    it.notificationGroupConferenceCall,
                                    R.string.notification_when_group_call
                                ),
                                SwitchSettingItem(
                                    "group_moderator",
                                    it.notificationGroupModerator,
                                    R.string.notification_when_group_moderator
                                ),

                                // その他
                                CountHolder(R.string.common_others),
                                SwitchSettingItem(
                                    "profile_screenshot",
                                    it.notificationProfileScreenshot,
                                    R.string.notification_when_profile_screenshot
                                ),

                                // ふかし
                                WakeUpHeaderItem(
                                    R.string.notification_when_wake_up
                                ),
                                SwitchSettingItem(
                                    "latest_news",
                                    it.notificationLatestNews,
                                    R.string.notification_when_latest_news
                                ),
                                SwitchSettingItem(
                                    "popular_news",
                                    it.notificationPopularPost,
                                    R.string.notification_when_popular_post
                                )
                            )
                        }
                        // Runs even when the setting was null, so the adapter is refreshed with
                        // the unchanged list in that case.
                        refreshAdapter()
                    },
                    EmptyErrorConsumer
                )
        )
    }

    /**
     * Passing an explicit error consumer keeps subscription errors away from RxJava's global error
     * handler. Because it does nothing, no refresh happens on failure, and the loading dialog is
     * closed only by doFinally.
     */
    private object EmptyErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {}
    }
}
