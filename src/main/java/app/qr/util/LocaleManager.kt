/*
 * Maps a chosen app language to a Locale, or to the device locale for AUTO. It applies that locale
 * to an activity through an override configuration and makes it the process default. Failures are
 * logged, not rethrown.
 */
package app.qr.util

import android.app.Activity
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import android.util.Log
import java.util.Locale

object LocaleManager {

    enum class SupportLanguage(val locale: Locale?) {
        AUTO(null),
        ENGLISH(Locale.ENGLISH),
        INDONESIAN(Locale("in")),
        JAPANESE(Locale.JAPANESE),
        KOREAN(Locale.KOREAN),
        RUSSIAN(Locale("ru")),
        SIMPLIFIED_CHINESE(Locale.SIMPLIFIED_CHINESE),
        THAI(Locale("th"));

        companion object {
            /**
             * Only the language code is compared, so "zh" selects SIMPLIFIED_CHINESE; an empty or
             * unlisted code falls back to AUTO.
             */
            fun fromLanguageString(languageString: String): SupportLanguage {
                return values().find {
                    it.locale?.language == languageString
                } ?: AUTO
            }
        }
    }

    fun applyLocale(activity: Activity, supportLanguage: SupportLanguage) {
        val locale: Locale = resolveLocale(supportLanguage)
        try {
            val config = Configuration()
            config.setLocale(locale)
            // applyOverrideConfiguration throws IllegalStateException once the activity's
            // resources exist, so this must run early; if it throws, Locale.setDefault is skipped
            // too.
            activity.applyOverrideConfiguration(config)
            // This changes the default locale for the whole process, not just this activity.
            Locale.setDefault(locale)
        } catch(e: Exception) {
            if (LogConfig.level >= 1) {
                val tag = LogConfig.tag + "." + LogConfig.tagFor(this)
                val message = "attachBaseContext error $e"
                Log.e(tag, Thread.currentThread().name + " " + message)
            }
        }
    }

    /**
     * Resolve the locale for the given [SupportLanguage].
     * It's simply the locale of the given entry of the [SupportLanguage] enum.
     *
     * If the entry has no locale,
     * it means we should follow the device system locale.
     */
    private fun resolveLocale(supportLanguage: SupportLanguage): Locale {
        return supportLanguage.locale ?: getSystemLocale()
    }

    private fun getSystemLocale(): Locale {
        // From API 24 the first entry of the locale list is the system's primary locale.
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Resources.getSystem().configuration.locales[0]
        } else {
            @Suppress("DEPRECATION")
            Resources.getSystem().configuration.locale
        }
    }

}
