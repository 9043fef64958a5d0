/*
 * Gathers device and app details: model, OS release, app version, camera support, a device id,
 * Wi-Fi state and screen size. Model, release and version values are read once at construction.
 * The other properties are recomputed on every access.
 */
package com.zalvaza.himabu

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.os.Build
import app.media.NetworkUtils
import app.qr.util.AppVersionInfo
import com.zalvaza.himabu.util.DeviceIdUtils
import jp.bralevio.android.utils.view.screenSize

class DeviceInfo(private val context: Context, private val config: HimabuConfig) {

    val model: String
            = Build.MODEL

    val release: String
            = Build.VERSION.RELEASE

    val versionName: String
            = AppVersionInfo.getVersionName(context)

    val versionCode: Int
            = AppVersionInfo.getVersionCode(context)

    val hasCamera: Boolean
        get() = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)

    val androidId: String
        get() {
            // In debug builds, a non-empty device UUID from the debug menu replaces the id read
            // through the content resolver.
            if (config.isDebug && DebugMenu.settings.deviceUuid.isNotEmpty()) {
                return DebugMenu.settings.deviceUuid
            } else {
                val cr = context.contentResolver
                return DeviceIdUtils.getAndroidId(cr)
            }
        }

    val hasPermission: Boolean
        get() {
            // This is true exactly when NetworkUtils reports a Wi-Fi connection.
            return NetworkUtils.isWifiConnected(context)
        }

    val screenSize: Point
        get() = context.screenSize
}
