/*
 * Builds the account settings list from the current user, with optional rows for identity card and
 * phone number checks and a data takeover section whose contents depend on registration. Each
 * onResume starts a phone number check status load, stores the result in phoneNumberCheckResult
 * and calls refreshAdapter, which rebuilds the rows through getItems. A successful login or logout
 * marks profile setup as finished and launches the main screen again.
 */
package com.zalvaza.himabu.setting.activity

import android.os.Bundle
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.SettingsActivity
import com.zalvaza.himabu.idcardcheck.IdCardCheckManager
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.main.MainActivity
import com.zalvaza.himabu.profile.activity.ProfileDetailActivity
import com.zalvaza.himabu.qr.QrActivity
import com.zalvaza.himabu.review.activity.ReviewManagementActivity
import com.zalvaza.himabu.setting.item.AccountEditItem
import com.zalvaza.himabu.setting.item.ActivityItem
import com.zalvaza.himabu.setting.item.ClickItem
import com.zalvaza.himabu.setting.item.LaunchActivityItem
import com.zalvaza.himabu.setting.item.LoginDialogItem
import com.zalvaza.himabu.setting.item.LogoutItem
import com.zalvaza.himabu.setting.item.base.CountHolder
import com.zalvaza.himabu.setting.item.base.SettingItem
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import org.koin.android.ext.android.get

class AccountSettingActivity : SettingsActivity() {
    /**
     * Both dependencies are looked up through Koin on first use, not at construction.
     */
    private val userInteractor by lazy { get<AccountRepository>() }
    private val idCardCheckNavigator by lazy {  get<IdCardCheckManager>() }

    /**
     * Errors from the status load are dropped, so a failed load keeps the previous result and
     * leaves the list as it was.
     */
    private object ErrorIgnoringConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
        }
    }

    /**
     * Null until the first status result arrives. While it is null, the phone number badge stays
     * off and the click handler passes an empty number.
     */
    private var phoneNumberCheckResult: AccountRepository.PhoneNumberCheckResult? = null

    override fun onLoginSuccess() {
        relaunchMain()
    }

    override fun onLogoutSuccess() {
        relaunchMain()
    }

    /**
     * The profile setup flag is written before MainActivity.launcher runs, so the main screen sees
     * it already set.
     */
    private fun relaunchMain() {
        prefs.isProfileSetupFinished = true
        MainActivity.launcher(this)
    }

    private fun loadPhoneNumberCheck() {
        // Tied to the activity's disposables. Each result is applied on the main thread and
        // rebuilds the list through refreshAdapter.
        this.addDisposable(
            userInteractor.getPhoneNumberCheckStatus()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ phoneNumberCheckResult = it; refreshAdapter() }, ErrorIgnoringConsumer)
        )
    }

    override fun getItems(): List<SettingItem> {
        // This local shadows the account property. With no current user the screen shows no rows
        // at all.
        val account = account.currentUser
        if (account != null) {
            val phoneNumberCheckResult = this.phoneNumberCheckResult
            // Example: isRequired true and isChecked false gives a badge; isChecked true, or no
            // result yet, gives false.
            val isPhoneNumberCheckNeeded = phoneNumberCheckResult?.let {
                it.isRequired && !it.isChecked
            } ?: false

            // listOfNotNull drops the null entries of features turned off in config. The list is
            // made mutable so the data takeover section can be added below.
            val list = listOfNotNull(
                CountHolder(R.string.setting_header_account_info_and_setting),
                ActivityItem(
                    ProfileDetailActivity::class.java,
                    R.string.setting_title_profile_edit,
                    R.drawable.ic_user_square
                ),
                ActivityItem(
                    QrActivity::class.java,
                    R.string.setting_title_qr_code,
                    R.drawable.ic_qr_square
                ),
                if (config.isIdCardCheckEnabled) {
                    // The notification flag is read from needsIdCardCheck when the list is built.
                    // It only changes when the list is rebuilt.
                    LaunchActivityItem(
                        this,
                        R.string.setting_title_id_card_check,
                        R.drawable.ic_id_card_check,
                        notificationEnabled = idCardCheckNavigator.needsIdCardCheck
                    )
                } else null,
                if (config.isPhoneNumberCheckEnabled) {
                    // The click handler reads the activity property at click time rather than the
                    // local snapshot, so it uses the latest loaded phone number.
                    ClickItem(
                        R.string.phone_number_check_number_confirm,
                        R.drawable.ic_call,
                        showNewMark = true,
                        showBadge = isPhoneNumberCheckNeeded,
                        onClick = {
                            val phoneNumber = this@AccountSettingActivity.phoneNumberCheckResult?.phoneNumber
                            navigator.openPhoneNumberStatus(phoneNumber.orEmpty())
                        }
                    )
                } else null,
                ActivityItem(
                    NotificationSettingActivity::class.java,
                    R.string.notification_setting_title,
                    R.drawable.ic_notification
                ),
                ActivityItem(
                    PrivacySettingActivity::class.java,
                    R.string.privacy_setting_title,
                    R.drawable.ic_doc_text
                ),
                ActivityItem(
                    DataDeletionSettingActivity::class.java,
                    R.string.setting_title_data_deletion,
                    R.drawable.ic_delete
                ),
                CountHolder(R.string.setting_header_management),
                ActivityItem(
                    UserManageSettingActivity::class.java,
                    R.string.setting_title_user_management,
                    R.drawable.ic_user2_settings
                ),
                ActivityItem(
                    ReviewManagementActivity::class.java,
                    R.string.setting_title_review_management,
                    R.drawable.ic_mail
                )
            ).toMutableList()

            // Registered users get the takeover section appended after the management rows. It
            // includes logout and an account update entry built with true.
            if (account.isRegistered()) {
                list.addAll(
                    listOf(
                        CountHolder(R.string.setting_header_data_takeover),
                        LoginDialogItem(R.string.setting_title_login_other, R.drawable.ic_user_circle),
                        LogoutItem(R.string.setting_title_logout, R.drawable.ic_exit),
                        AccountEditItem(
                            navigator,
                            true,
                            R.string.setting_title_account_info_update,
                            R.drawable.ic_box_in_down
                        )
                    )
                )
            } else {
                // Unregistered users get the section inserted at index 0, so it appears above the
                // account info header. It has no logout row, and its save entry is built with
                // false.
                list.addAll(
                    0,
                    listOf(
                        CountHolder(R.string.setting_header_data_takeover),
                        LoginDialogItem(R.string.account_login, R.drawable.ic_user_circle),
                        AccountEditItem(
                            navigator,
                            false,
                            R.string.setting_title_account_info_save,
                            R.drawable.ic_box_in_down
                        )
                    )
                )
            }
            return list
        } else {
            return emptyList()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setTitle(R.string.account_setting_title)
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so returning from the phone number screen reloads the status and
        // the badge.
        loadPhoneNumberCheck()
    }
}
