package com.zalvaza.himabu

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import androidx.appcompat.app.AlertDialog
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.api.HimabuApi
import com.zalvaza.himabu.ban.Ban
import com.zalvaza.himabu.base.ThemeModeController
import com.zalvaza.himabu.util.ColorTestActivity
import com.zalvaza.himabu.util.SoundPlayer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Developer menu of debug builds (BaseActivity builds one only when config.isDebug). Holding both
 * volume keys opens it; it changes [settings], which DebugInterceptor and DeviceInfo read, and runs
 * a few shortcuts on the injected parts.
 */
class DebugMenu(
    private val activity: Activity,
    private val config: HimabuConfig,
    private val prefs: AppPreferences,
    private val account: AccountManager,
    private val api: HimabuApi,
    private val ban: Ban,
    private val fileManager: FileManager,
    private val soundPlayer: SoundPlayer,
    private val themeMode: ThemeModeController,
    private val device: DeviceInfo
) {
    /**
     * What the interceptor and the device id read. Zero and empty values change nothing.
     */
    class Settings {
        var urlResponseFilter: String = ""
        var networkDelay: Long = 0
        var useChuck: Boolean = false
        var networkErrorCode: Int = 0
        var responseErrorCode: Int = 0
        var responseBanUntil: Long = 0
        var deviceUuid: String = ""
    }

    /**
     * Tracks the volume keys; the menu opens while both are held, or on a long press of either.
     */
    inner class KeyTrigger {
        private val pressed = mutableSetOf<Int>()

        fun pressVolumeKey(keyCode: Int) {
            if (!isVolumeKey(keyCode)) return
            pressed += keyCode
            if (KeyEvent.KEYCODE_VOLUME_UP in pressed && KeyEvent.KEYCODE_VOLUME_DOWN in pressed) show()
        }

        fun releaseVolumeKey(keyCode: Int) {
            pressed -= keyCode
        }

        fun longPressVolumeKey(keyCode: Int) {
            if (isVolumeKey(keyCode)) show()
        }

        private fun isVolumeKey(keyCode: Int) =
            keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
    }

    val keyTrigger = KeyTrigger()

    private val entries: List<Pair<String, () -> Unit>> = listOf(
        "Server: ${config.baseUrl}" to {},
        "Device id: ${device.androidId}" to {},
        "Mock error -18 (invalid token)" to {
            settings.networkErrorCode = 401
            settings.responseErrorCode = -18
        },
        "Mock error -21 (temporary ban, 1 hour)" to {
            settings.networkErrorCode = 403
            settings.responseErrorCode = -21
            settings.responseBanUntil = System.currentTimeMillis() / 1000 + 3600
        },
        "Clear mock errors" to {
            settings.responseErrorCode = 0
            settings.networkErrorCode = 0
            settings.responseBanUntil = 0
        },
        "Network delay 3 s on/off" to { settings.networkDelay = if (settings.networkDelay == 0L) 3000 else 0 },
        "Clear ban" to { ban.clearBan() },
        "Clear cached pictures and videos" to {
            fileManager.clearPictures()
            fileManager.clearVideos()
        },
        "Play a sound effect" to { soundPlayer.play(SoundPlayer.SoundEffect.values().first()) },
        "Apply the saved theme" to { themeMode.applyMode() },
        "Color test" to { activity.startActivity(Intent(activity, ColorTestActivity::class.java)) },
        "Ping server time" to {
            api.getTimestamp()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ show("time ${it.time}") }, { show(it.toString()) })
        },
        "Log out" to {
            account.logout(AccountManager.LogoutReason.USER_LOGOUT).subscribe({}, {})
        }
    )

    fun show(message: String? = null) {
        AlertDialog.Builder(activity)
            .setTitle(message ?: "Debug (${prefs.appLanguage})")
            .setItems(entries.map { it.first }.toTypedArray()) { _, which -> entries[which].second() }
            .show()
    }

    /**
     * The menu starts no activity for a result of its own, so there is nothing to handle.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    companion object {
        val settings = Settings()
    }
}
