package com.zalvaza.himabu.util

import android.content.res.Configuration
import android.content.res.Resources

/**
 * True while these resources are in night mode, whether the app forces it (ThemeModeController)
 * or follows the system.
 */
val Resources.isDarkMode: Boolean
    get() = (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
