package com.zalvaza.himabu.format

import app.qr.util.TimeUtils
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.model.realm.User
import java.util.concurrent.TimeUnit

/**
 * Always true for admin/official users; otherwise false only while the limit count
 * exceeds 10 and the last limit timestamp is within the last hour.
 */
object PromptGate {
    private val promptIntervalMillis = TimeUnit.HOURS.toMillis(1)

    @JvmStatic
    fun shouldShowPrompt(user: User?, prefs: AppPreferences): Boolean {
        // A null user is not treated as admin and goes through the count check.
        if (user?.isAdminOrOfficial() == true) {
            return true
        }

        val now = TimeUtils.currentMillis()
        val limitCount = prefs.createChatRoomHourLimitCount
        val lastLimitTimestamp = prefs.createChatRoomLimitHour
        // Exactly one hour after the last limit still gives false; more than an hour is needed.
        return limitCount <= 10 || now - lastLimitTimestamp > promptIntervalMillis
    }
}
