/*
 * A settings row that, on click, shows a dialog with three choices. Cancel only closes the dialog.
 * The contact button sends a report tagged SettingsContact through reportLauncher. The FAQ button
 * opens faqUrl through the navigator, titled with the FAQ string.
 */
package com.zalvaza.himabu.setting.item

import android.content.Context
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.navigation.Navigator
import com.zalvaza.himabu.report.ReportLauncher
import com.zalvaza.himabu.setting.item.base.SettingItem2

class FaqItem(
    private val navigator: Navigator,
    private val faqUrl: String,
    titleTextId: Int,
    iconId: Int
) : SettingItem2(titleTextId = titleTextId, iconId = iconId) {

    override fun onClick(context: Context) {
        // The builder uses the clicked context, so the dialog is shown over that screen.
        val builder = androidx.appcompat.app.AlertDialog.Builder(context)
        builder.setTitle(R.string.contact_before_title)
        builder.setMessage(R.string.contact_before_message)
        builder.setNeutralButton(R.string.common_cancel, null)
        builder.setPositiveButton(R.string.contact_title) { _, _ ->
            reportLauncher.sendReport(context, ReportLauncher.ReportPlace.SettingsContact)
        }
        builder.setNegativeButton(R.string.contact_faq) { _, _ ->
            val title = context.getString(R.string.setting_faq)
            navigator.openWeb(url = faqUrl, title = title)
        }
        builder.show()
    }
}
