/*
 * Builds a support report from device, app and account details and hands it to an external app.
 * sendReport turns a ReportPlace into its localized label and joins it with a fixed list of device
 * and user fields plus a template string. It first tries a LINE official-account link that carries
 * this text. Only if no activity resolves that link does it build an e-mail intent to
 * config.supportEmail. If neither intent resolves, nothing is started.
 */
package com.zalvaza.himabu.report

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.DeviceInfo
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.account.AccountManager
import app.media.NetworkUtils
import java.net.URLEncoder

class ReportLauncher(
    private val config: HimabuConfig,
    private val device: DeviceInfo,
    private val account: AccountManager
) {

    /**
     * Each place holds a string resource whose text goes into the report to record where it was
     * sent from.
     */
    enum class ReportPlace(val resId: Int) {
        Banned(R.string.report_place_banned),
        ServerError(R.string.report_place_server_error),
        SettingsContact(R.string.report_place_settings_contact),
        IdCardCheck(R.string.report_place_id_card_check),
        SchoolInfoUpdate(R.string.report_place_school_info_update)
    }

    fun sendReport(context: Context, place: ReportPlace) {
        val appTag = buildAppTag(context)
        val placeName = context.getString(place.resId)
        val reportTemplate = context.getString(R.string.report_template)

        val androidId = device.androidId
        val reportBody = buildReportBody(appTag, androidId, placeName, reportTemplate)

        val lineIntent = buildLineIntent(reportBody)
        if (lineIntent.resolveActivity(context.packageManager) != null) {
            context.startActivity(lineIntent)
        } else {
            // Falls back to e-mail when no app handles the LINE link
            val mailIntent = buildMailIntent(appTag, reportBody)
            if (mailIntent.resolveActivity(context.packageManager) != null) {
                context.startActivity(mailIntent)
            }
        }
    }

    private fun buildLineIntent(body: String): Intent {
        // Each '%' in the body becomes a space before URL-encoding, and every '+' that URLEncoder
        // emits for a space becomes '%20'; e.g. 'OS: 13' is sent as 'OS%3A%2013'.
        return Intent(Intent.ACTION_VIEW)
            .setData(Uri.parse(
                "line://oaMessage/@${config.supportLineId}/?${URLEncoder.encode(body.replace('%', ' '), "UTF-8").replace("+", "%20")}"))
    }

    private fun buildMailIntent(subject: String, body: String): Intent {
        return Intent(Intent.ACTION_SENDTO)
            .setData(Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(config.supportEmail))
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, body)
    }

    private fun buildAppTag(context: Context): String {
        // The app label plus versionName; sendReport also passes it as the e-mail subject.
        return "${context.getString(context.applicationInfo.labelRes)} ${device.versionName}"
    }

    private fun buildReportBody(app: String,
                                androidId: String,
                                placeName: String,
                                reportTemplate: String): String {
        val reportData = listOf(
            "Device" to Build.MODEL,
            "OS" to "${Build.VERSION.RELEASE}",
            "App" to app,
            "UUID" to androidId,
            "IP Address" to NetworkUtils.getLocalIpAddress(),
            "UserID" to (account.currentUser?.id?.toString() ?: ""),
            "UserName" to (account.currentUser?.nickname ?: "")
        )
        // Each pair becomes a 'Key: value' line, and a missing user id or nickname leaves the
        // value empty. The place label and the template follow, separated by blank lines.
        return reportData.joinToString("\n") { "${it.first}: ${it.second}" } +
                "\n" + placeName + "\n\n" + reportTemplate + "\n\n"
    }
}
