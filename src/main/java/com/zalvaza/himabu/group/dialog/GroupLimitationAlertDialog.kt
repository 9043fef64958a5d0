/*
 * Builds an alert telling the user that a limitation needs profile information, with an icon and
 * label resource chosen by the caller. The resolved label fills both placeholders of the
 * description; the first button opens ProfileDetailActivity, the second shows a "not now" text.
 */
package com.zalvaza.himabu.group.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.common.dialog.SimpleAlertDialog
import com.zalvaza.himabu.profile.activity.ProfileDetailActivity
import jp.bralevio.android.utils.view.DialogHolder

/**
 * 教室の制限を設定する際のアラートダイアログ
 */
class GroupLimitationAlertDialog(private val context: Context,
                                 private val iconRes: Int,
                                 private val labelRes: Int) : DialogHolder() {

    override fun createDialog(): Dialog {
        // Resolved once and passed twice, for the two format arguments of the description string.
        val label = context.getString(labelRes)

        return SimpleAlertDialog(context,
                title = context.getString(R.string.group_limitation_setting),
                description = context.getString(R.string.group_limitation_setting_alert,
                        label, label),
                imageResId = iconRes,
                firstActionButtonText = context.getString(R.string.profile_edit),
                secondActionButtonText = context.getString(R.string.common_not_now),
                onFirstActionButtonClick = {

                    // 編集画面に遷移する
                    context.startActivity(Intent(context, ProfileDetailActivity::class.java))

                    true

                })
    }

}
