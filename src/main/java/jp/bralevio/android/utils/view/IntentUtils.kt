package jp.bralevio.android.utils.view

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Opens this app's pages in the system settings and in the store. When no app handles a page
 * (e.g. no store installed), nothing happens except for the store, which falls back to its web
 * page.
 */
object IntentUtils {

    /**
     * The app's "App info" page, where permissions, notifications and storage are managed.
     */
    fun openAppInfoSettings(context: Context) {
        start(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)))
    }

    /**
     * The page where the app's permissions are granted: its "App info" page.
     */
    fun openPermissionSettings(context: Context) = openAppInfoSettings(context)

    fun openAppSettings(context: Context) = openAppInfoSettings(context)

    /**
     * The app's notification settings; before Android 8 its "App info" page.
     */
    fun openNotificationSettings(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            start(context, Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName))
        } else {
            openAppInfoSettings(context)
        }
    }

    /**
     * The app's store page: the store app when installed, else the store's web page.
     */
    fun openMarket(context: Context) {
        val packageName = context.packageName
        if (!start(context, Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))) {
            start(context, Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    /**
     * Lets the user review the app: opens its store page.
     */
    fun startReview(context: Context) = openMarket(context)

    /**
     * Starts [intent]; from a non-activity context in a new task. False when no app handles it.
     */
    private fun start(context: Context, intent: Intent): Boolean {
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }
}
