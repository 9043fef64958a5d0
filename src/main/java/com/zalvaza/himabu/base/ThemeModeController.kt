/*
 * Stores the chosen theme mode in app preferences and maps it onto the AppCompat default night
 * mode.
 */
package com.zalvaza.himabu.base

import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import com.zalvaza.himabu.AppPreferences

class ThemeModeController(private val prefs: AppPreferences) {
    val mode: ThemeMode get() = prefs.darkThemeMode
    val isDarkThemeSupported: Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    /**
     * The preference is written before applyMode because applyMode reads the mode back from prefs.
     */
    fun setMode(value: ThemeMode) {
        prefs.darkThemeMode = value
        applyMode()
    }

    fun applyMode() {
        // AUTO follows the system above API 28; on API 28 or lower it becomes
        // MODE_NIGHT_AUTO_BATTERY.
        AppCompatDelegate.setDefaultNightMode(
            when (mode) {
                ThemeMode.YES -> AppCompatDelegate.MODE_NIGHT_YES
                ThemeMode.NO -> AppCompatDelegate.MODE_NIGHT_NO
                else ->
                    if (Build.VERSION.SDK_INT > 28)
                        AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                    else
                        AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY
            }
        )
    }

    enum class ThemeMode {
        AUTO, NO, YES
    }
}
