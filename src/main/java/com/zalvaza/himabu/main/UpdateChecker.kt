/*
 * Compares the installed app against version limits held in preferences and keeps at most one
 * update dialog in the shared dialog field. checkForUpdate first dismisses any open dialog and
 * skips devices whose SDK level is below the configured minimum. It then shows a non-cancelable
 * forced dialog for unsupported versions, or an optional one for versions older than the latest.
 * Both dialogs open the store from their positive button and clear the field.
 */
package com.zalvaza.himabu.main

import android.content.Context
import android.os.Build
import androidx.appcompat.app.AlertDialog
import app.qr.util.AppVersionInfo
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.DeviceInfo
import jp.bralevio.android.utils.view.IntentUtils as MarketUtils

class UpdateChecker(private val prefs: AppPreferences,
                    private val device: DeviceInfo) {

	/**
	 * Set when a dialog is shown; both show methods do nothing while it is non-null.
	 */
	private var dialog : AlertDialog? = null

	/**
	 * Defaults to a shared no-op, so the property is never null.
	 */
	var callback: () -> Unit = NoOpCallback

	private object NoOpCallback: () -> Unit{

		override fun invoke() {
			// Do nothing here
		}

	}

	fun dismissDialog(){
		dialog?.dismiss()
		dialog = null
	}

	fun checkForUpdate(context: Context){
		dismissDialog()

		val sdkVersion = Build.VERSION.SDK_INT

		// Devices below the configured minimum SDK get no dialog; e.g. SDK 21 with a minimum of 23
		// returns here.
		if(sdkVersion < prefs.minimumAndroidVersionSupported){
			return
		}

		val appVersionName = device.versionName
		val appVersionCode = device.versionCode
		// Support is judged by version name and being latest by version code; e.g. code 40 with a
		// latest of 42 is not the latest.
		val isSupportedVersion = AppVersionInfo.isVersionAtLeast(appVersionName, prefs.minimumAppVersionRequired)
		val isLatestVersion = appVersionCode >= prefs.latestAppVersion

		// Order matters: an unsupported version gets only the forced dialog, even if it is also
		// older than the latest.
		when{
			!isSupportedVersion -> {
				// Force user to update if it's not supported
				showForceUpdateDialog(context)
			}
			!isLatestVersion ->{
				// Ask user to update
				showUpdateDialog(context)
			}
			else ->{
				// Do nothing for latest, supported app version
				return
			}
		}

	}

	fun showForceUpdateDialog(context: Context){
		if (dialog == null){
			AlertDialog.Builder(context)
					.setTitle(R.string.force_update_alert_title)
					.setMessage(R.string.force_update_alert_description)
					.setCancelable(false)
					.setPositiveButton(R.string.force_update_alert_button) { _, _ ->
						MarketUtils.openMarket(context)
						dialog = null
					}.create().apply {
						dialog = this
						show()
					}
		}

	}

	private fun showUpdateDialog(context: Context){
		if (dialog == null) {
			// Any exception while building or showing, such as an unresolvable label, is caught,
			// so checkForUpdate returns normally.
			try {
				val label = context.getString(context.applicationInfo.labelRes)
				AlertDialog.Builder(context)
						.setTitle(R.string.update_title)
						.setMessage(context.getString(R.string.update_message, label))
						.setPositiveButton(R.string.update_now) { _, _ ->
							MarketUtils.openMarket(context)
							dialog = null
						}
						.setNegativeButton(R.string.update_later, null)
						.create().apply {
							dialog = this
							show()
						}
			} catch (ex: Exception) {
			}
		}
	}
}
