/*
 * Adds identifying and auth headers to every outgoing request. The device string and connection
 * type are fixed when the interceptor is built. The access token, timestamp, client IP and speed
 * are read on each request. In debug mode at log level 2 or above, the final headers are logged.
 */
package com.zalvaza.himabu.api.interceptor

import android.util.Log
import app.qr.util.LogConfig
import app.qr.util.TimeUtils
import com.zalvaza.himabu.DeviceInfo
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.cache.RealmStore
import com.zalvaza.himabu.model.realm.User
import io.realm.RealmObject
import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor(
    private val config: HimabuConfig,
    private val device: DeviceInfo,
    private val dataStore: RealmStore<RealmObject>
) : Interceptor {
    private val deviceInfo = getDeviceInfo()
    /**
     * Decided once from hasPermission, so a later change in permission or network is not
     * reflected.
     */
    private val connectionType = if (device.hasPermission) "wifi" else "cellular"
    /**
     * Public and mutable; both are sent as they are on every request, as empty strings until
     * something sets them.
     */
    var clientIP: String = ""
    var connectionSpeed: String = ""

    private fun getDeviceInfo(): String {
        val screenSize = device.screenSize
        val screenRes = "${screenSize.x}x${screenSize.y}"
        // For example, "Himabu 1.2 Android 10 (1080x1920; <model>)"; this same string is sent as
        // both User-Agent and X-Device-Info.
        return "Himabu ${device.versionName} Android ${device.release} ($screenRes; ${device.model})"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        // Looked up for every request, so a login or logout applies to the next call; a null token
        // means no Authorization header.
        val accessToken = dataStore.create(User::class.java)?.accessToken
        val request = chain.request().newBuilder()
                .header("User-Agent", deviceInfo)
        accessToken?.apply {
            request.header("Authorization", "Bearer $accessToken")
        }

        // Whole seconds at the moment the request is built.
        request.header("X-Timestamp", TimeUtils.currentSeconds().toString())
                .header("X-Device-Info", deviceInfo)
                .header("X-Device-UUID", device.androidId)
                .header("X-Client-IP", clientIP)
                .header("X-Connection-Type", connectionType)
                .header("X-Connection-Speed", connectionSpeed)

        val req = request.build()
        if (config.isDebug) {
            // Debug output only from log level 2 on; the bearer token stays out of the log
            if (LogConfig.level >= 2) {
                val tag = "${LogConfig.tag}.${LogConfig.tagFor(this)}"
                Log.d(tag, "${Thread.currentThread().name} ${req.headers.newBuilder().removeAll("Authorization").build()}")
            }
        }
        return chain.proceed(req)
    }
}
