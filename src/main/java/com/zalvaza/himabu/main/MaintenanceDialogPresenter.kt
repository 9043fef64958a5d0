/*
 * Supplies a maintenance alert through DialogHolder's createDialog hook. Its single button opens
 * the maintenance URL stored in preferences when one is set.
 */
package com.zalvaza.himabu.main

import android.app.Dialog
import android.content.Context
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.common.dialog.SimpleAlertDialog
import com.zalvaza.himabu.navigation.Navigator
import jp.bralevio.android.utils.view.DialogHolder

class MaintenanceDialogPresenter(private val context: Context,
                                 private val navigator: Navigator,
                                 private val prefs: AppPreferences) : DialogHolder(){

    /**
     * The URL is read when the button is clicked, so a value saved after the dialog is built is
     * still used; an empty value skips openUrl, and the handler returns false either way.
     */
    override fun createDialog(): Dialog = SimpleAlertDialog(
            context = context,
            title = R.string.maintenance_alert_title,
            description = R.string.maintenance_alert_description,
            // drawable resource id
            imageResId = 2131231387,
            firstActionButtonText = R.string.maintenance_alert_button,
            onFirstActionButtonClick = {
                if(prefs.maintenanceUrl.isNotEmpty())
                    navigator.openUrl(prefs.maintenanceUrl)
                false
            }
    ).apply {
        // Back key presses do not close the alert.
        setCancelable(false)
    }
}
