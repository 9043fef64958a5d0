package com.zalvaza.himabu.util

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.provider.Settings

object DeviceIdUtils {
    /**
     * The device's ANDROID_ID, or an empty string where the system has none.
     */
    @SuppressLint("HardwareIds")
    fun getAndroidId(contentResolver: ContentResolver): String =
        Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
