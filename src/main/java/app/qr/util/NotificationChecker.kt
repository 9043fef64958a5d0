/*
 * Reports whether the app may post notifications. Below API 19 it answers true without asking the
 * system.
 */
package app.qr.util

import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat

object NotificationChecker {
    fun areNotificationsEnabled(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        } else {
            true
        }
    }
}
