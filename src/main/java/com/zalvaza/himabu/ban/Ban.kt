/*
 * Holds the time the account's ban ends and derives from it whether the user is banned, whether
 * the ban is indefinite, and which penalty price and product ID apply. Price and product come from
 * the same three-day test, so the shown price matches the product sold. banUntil changes only
 * through clearBan, updateBanUntil and reduceBan, and only updateBanUntil fires onChange.
 */
package com.zalvaza.himabu.ban

import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.HimabuConfig
import app.qr.util.TimeUtils
import java.util.concurrent.TimeUnit

class Ban(private val config: HimabuConfig, private val prefs: AppPreferences) {
    var onChange: () -> Unit = {}

    /**
     * 凍結解除時刻
     *
     * 無期限凍結の場合は [Long.MAX_VALUE]
     */
    @Volatile
    var banUntil: Long = 0
        private set

    fun getPenaltyMessage(): String {
        return if (isWithinThreeDays()) {
            prefs.cheapUnbanInAppPrice
        } else {
            prefs.unbanInAppPrice
        }
    }

    fun getProductId(): String {
        return if (isWithinThreeDays()) {
            config.iapProductIdRemovePenaltyCheap
        } else {
            config.iapProductIdRemovePenalty
        }
    }

    /**
     * Less than three days left gives true: a ban ending in two days, or one already over, picks
     * the cheap tier. An indefinite ban (Long.MAX_VALUE) gives false and uses the full price.
     */
    private fun isWithinThreeDays(): Boolean =
            (banUntil - TimeUtils.currentMillis()) < TimeUnit.DAYS.toMillis(3)

    /**
     * 凍結されているかの判定
     */
    fun isBanned(): Boolean {
        return TimeUtils.currentMillis() < banUntil
    }

    /**
     * 無期限凍結でないかどうか
     */
    fun hasBan(): Boolean {
        // 無期限凍結の場合は [banUntil] に [Long.MAX_VALUE] が格納されているので、この場合を除外する
        return banUntil < Long.MAX_VALUE
    }

    fun clearBan() {
        banUntil = 0
    }

    fun updateBanUntil(until: Long = Long.MAX_VALUE) {
        banUntil = until
        onChange()
    }

    /**
     * Each call moves the end ten minutes earlier, without calling onChange; indefinite bans stay
     * as they are.
     */
    fun reduceBan() {
        if (hasBan()) {
            // 10分ずつ減らしていく
            banUntil -= TimeUnit.MINUTES.toMillis(10)
        }
    }

}
