/*
 * Lists the help, rules, guide, contact, admin, news and legal rows of the information screen.
 * Most rows link out through navigator, taking their URLs from string resources, config.blogUrl or
 * prefs.newsUrl. The ActivityItem rows open the rules and admin screens. The server type read from
 * config decides whether the two guide rows appear.
 */
package com.zalvaza.himabu.setting.activity

import android.os.Bundle
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.admin.AdminsActivity
import com.zalvaza.himabu.base2.SettingsActivity
import com.zalvaza.himabu.rule.RuleActivity
import com.zalvaza.himabu.setting.item.ActivityItem
import com.zalvaza.himabu.setting.item.FaqItem
import com.zalvaza.himabu.setting.item.LicenseItem
import com.zalvaza.himabu.setting.item.TermsItem
import com.zalvaza.himabu.setting.item.TwitterFollowItem
import com.zalvaza.himabu.setting.item.UrlItem
import com.zalvaza.himabu.setting.item.WebPageItem
import com.zalvaza.himabu.setting.item.base.SettingItem

/** お問い合わせ&規約設定. */
class InformationSettingActivity : SettingsActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The title is a string resource, so it follows the app's current locale.
    setTitle(R.string.setting_title_contact_and_terms)
  }

  override fun getItems(): List<SettingItem> {
    // isJp is computed once and gates both guide rows. On any other server type both rows become
    // null and listOfNotNull drops them, leaving 10 rows instead of 12.
    val isJp = config.serverType == HimabuConfig.ServerType.JP
    // The FAQ row and the contact row both use url_help. They differ only in label, icon and item
    // class.
    return listOfNotNull(
        // Help
        WebPageItem(
            navigator,
            getString(R.string.url_help),
            R.string.setting_faq,
            R.drawable.ic_chat_help
        ),
        // ルール
        ActivityItem(
            RuleActivity::class.java,
            R.string.rules_title,
            R.drawable.ic_flag
        ),
        // ひまぶを安全に快適に
        WebPageItem(
            navigator,
            getString(R.string.url_safety),
            R.string.setting_how_to_use,
            R.drawable.ic_shield
        ),
        // ひまぶ利用者ガイド
        if (isJp) UrlItem(
            navigator,
            getString(R.string.url_user_guide),
            R.string.setting_user_guide,
            R.drawable.ic_hearts
        ) else null,
        // 保護者の方へ（ガイドライン）
        if (isJp) UrlItem(
            navigator,
            getString(R.string.url_parent_guide),
            R.string.setting_parent_guide,
            R.drawable.ic_shieldbook
        ) else null,
        // ブログ
        WebPageItem(
            navigator,
            config.blogUrl,
            R.string.setting_blog,
            R.drawable.ic_inbox
        ),
        TwitterFollowItem(config),
        // お問い合わせ
        FaqItem(
            navigator,
            getString(R.string.url_help),
            R.string.contact_title,
            R.drawable.ic_megaphone
        ),
        // 管理者一覧
        ActivityItem(
            AdminsActivity::class.java,
            R.string.admin_title,
            R.drawable.ic_badge
        ),
        // お知らせ一覧
        UrlItem(
            navigator,
            prefs.newsUrl,
            R.string.setting_news,
            R.drawable.ic_send
        ),
        TermsItem(navigator),
        LicenseItem(navigator)
    )
  }
}
