package com.zalvaza.himabu.setting

import android.app.Activity
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.main.MainActivity
import com.zalvaza.himabu.setting.activity.AccountSettingActivity
import com.zalvaza.himabu.setting.activity.AppSettingActivity
import com.zalvaza.himabu.setting.activity.DataDeletionSettingActivity
import com.zalvaza.himabu.setting.activity.InformationSettingActivity
import com.zalvaza.himabu.setting.activity.NotificationSettingActivity
import com.zalvaza.himabu.setting.activity.PrivacySettingActivity
import com.zalvaza.himabu.setting.activity.ReviewSettingActivity
import com.zalvaza.himabu.setting.activity.SettingActivity
import com.zalvaza.himabu.setting.activity.UserManageSettingActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.standalone.get

/** The settings hub and its sub-screens, reached by taps from the home screen's menu. */
class SettingsNavigationTest : AppTest() {

    @Test
    fun settingsAndTheirSubScreensOpenFromTheHomeMenu() {
        val (user, token) = server.createAccount("Som", "other-device", "som@example.com", "secret1")
        get<AccountManager>().login(user.id, token)
        val main = launch(MainActivity::class.java)

        tapMenuItem(main, R.string.setting_title)
        val settings = opened(SettingActivity::class.java).get()
        assertEquals(settings.getString(R.string.setting_title), settings.title)
        opensFrom(settings, R.string.setting_title_app, AppSettingActivity::class.java)
        opensFrom(settings, R.string.setting_title_contact_and_terms, InformationSettingActivity::class.java)
        opensFrom(settings, R.string.setting_title_himabu_review, ReviewSettingActivity::class.java)
        val account = opensFrom(settings, R.string.account_setting_title, AccountSettingActivity::class.java)
        opensFrom(account, R.string.notification_setting_title, NotificationSettingActivity::class.java)
        opensFrom(account, R.string.privacy_setting_title, PrivacySettingActivity::class.java)
        opensFrom(account, R.string.setting_title_data_deletion, DataDeletionSettingActivity::class.java)
        opensFrom(account, R.string.setting_title_user_management, UserManageSettingActivity::class.java)
    }

    private fun <T : Activity> opensFrom(screen: Activity, row: Int, type: Class<T>): T {
        tapSettingRow(screen, row)
        return opened(type).get()
    }
}
