/*
 * Holds the display fields of an action row and the services its subclasses need, so each subclass
 * only has to supply onClick. Constructor arguments are copied into read-only properties that
 * SettingsActivity reads when it binds item_setting_action, and every service is a Koin lazy
 * delegate fetched the first time it is read.
 */
package com.zalvaza.himabu.setting.item.base

import android.content.Context
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.DeviceInfo
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.analytic.AnalyticsManager
import com.zalvaza.himabu.api.HimabuApi
import com.zalvaza.himabu.idcardcheck.IdCardCheckManager
import com.zalvaza.himabu.report.ReportLauncher
import com.zalvaza.himabu.share.ShareController
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * アクション行（タイトル、アイコン、矢印・NEWマーク・重要マーク）の設定項目。
 *
 * SettingsActivity が item_setting_action で描画し、タップで [onClick] を呼ぶ。
 * iconId が 0 ならアイコンは表示しない。showBadge は重要マーク（要対応の印）、showNewMark は NEW マーク。
 * showDivider は保持するだけで、区切り線は SettingsActivity が行ごとに必ず足す。
 */
abstract class SettingItem2(
    @StringRes titleTextId: Int,
    @DrawableRes iconId: Int = 0,
    @ColorRes iconColorId: Int = R.color.settings_ic_normal,
    showArrow: Boolean = false,
    val showDivider: Boolean = false,
    showBadge: Boolean = false,
    val showNewMark: Boolean = false
) : SettingItem, KoinComponent {

    @StringRes
    val titleRes: Int = titleTextId

    @DrawableRes
    val iconRes: Int = iconId

    @ColorRes
    val iconColorRes: Int = iconColorId

    /** 右端の矢印 */
    val showIndicator: Boolean = showArrow

    /** 重要マーク */
    val showImportantMark: Boolean = showBadge

    // Resolved through Koin on first access, so building an item needs no started container.
    val account: AccountManager by inject()
    /**
     * Each delegate resolves once per item on its first read, so a subclass that never touches a
     * service never asks Koin for it, and a missing definition fails only at that read.
     */
    protected val api: HimabuApi by inject()
    protected val device: DeviceInfo by inject()
    protected val analytics: AnalyticsManager by inject()
    protected val launcher: IdCardCheckManager by inject()
    protected val reportLauncher: ReportLauncher by inject()
    protected val shareHandler: ShareController by inject()

    /**
     * 行がタップされたとき。context は行を描画した SettingsActivity。
     */
    abstract fun onClick(context: Context)
}
