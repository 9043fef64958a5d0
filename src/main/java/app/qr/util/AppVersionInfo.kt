/*
 * Reads this app's version code and name with fallbacks, checks whether another package is
 * installed, and compares dotted version strings.
 */
package app.qr.util

import android.content.Context

object AppVersionInfo {
    fun getVersionCode(context: Context): Int {
        return try {
            // Any failure yields 0 rather than an exception.
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: Exception) {
            0
        }
    }

    fun getVersionName(context: Context): String {
        return try {
            // Any failure yields the literal "Unknown".
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            "Unknown"
        }
    }

    @Suppress("unused")
    fun isPackageInstalled(context: Context, packageName: String): Boolean {
        val packageManager = context.packageManager
        val applications = packageManager.getInstalledApplications(0)
        if(applications.isNotEmpty()) {
            // Looks for an exact package name match among the applications the package manager
            // reports.
            return applications.any { it.packageName == packageName }
        }
        return false
    }

    fun isVersionAtLeast(currentVersion: String, minSupportVersion: String): Boolean {
        try {
            val expectVersion = minSupportVersion
                .split(".")
                .map { it.trim().toInt() }
            val actualVersion = currentVersion
                .split(".")
                .map { it.trim().toInt() }
            for (i in 0..2) {
                val expectVersionValue = if (i in 0..expectVersion.lastIndex) {
                    expectVersion[i]
                } else {
                    0
                }
                val actualVersionValue = if (i in 0..actualVersion.lastIndex) {
                    actualVersion[i]
                } else {
                    0
                }
                // The first differing part decides: "1.10" against "1.9.9" stops at 10 > 9 and
                // returns true.
                if (actualVersionValue != expectVersionValue) {
                    return actualVersionValue > expectVersionValue
                }
            }
        } catch (e: NumberFormatException) {
            // in case there is a version part that is not a number,
            // consider this version acceptable.
            return true

        }
        // Reached when all three parts are equal, so equal versions pass.
        return true
    }
}
