package stubserver

import java.time.Instant
import java.time.ZoneOffset

/*
 * The stand-in backend's VIP payment endpoints (see StubServer.kt): a signed subscription
 * receipt (PaymentInteractor.sendPayment("subscribe")) makes the user VIP until the end of the
 * paid period, and refresh_subscription brings that end forward to the current period of a
 * subscription it has on record (Play renews a subscription every period, and the stand-in knows of
 * no cancellation). Nothing else grants VIP. Paths are HimabuApi's.
 */

/** The key the app signs payments with (HimabuConfig.appsflyerApiKey's default). */
const val PAYMENT_KEY = "placeholder-appsflyer-key"

/** Subscription products the app sells, with the months one payment lasts. */
private val SUBSCRIPTION_MONTHS = mapOf("vip_monthly" to 1L)

/** One subscription receipt on record. Times are epoch seconds. */
private class StubSubscription(val userId: Long, val productId: String, val startedAt: Long)

/** The end of the paid period that holds [now] (at least the first period's end). */
private fun StubSubscription.currentPeriodEnd(now: Long): Long {
    val start = Instant.ofEpochSecond(startedAt).atOffset(ZoneOffset.UTC)
    var periods = 1L
    while (start.plusMonths(periods * SUBSCRIPTION_MONTHS.getValue(productId)).toEpochSecond() <= now) periods++
    return start.plusMonths(periods * SUBSCRIPTION_MONTHS.getValue(productId)).toEpochSecond()
}

fun StubServer.paymentRoutes() {
    /** By purchase token: a receipt belongs to the first account that sent it. */
    val subscriptions = HashMap<String, StubSubscription>()

    route("POST", "v1/payments/subscribe") { c ->
        val me = c.me
        val receipt = c.required("receipt_data")
        val productId = c.required("product_id")
        val time = c.long("timestamp") ?: throw ApiError.invalid("timestamp")
        if (Math.abs(now() - time) > signatureWindowSeconds) throw ApiError.invalid("timestamp")
        if (!c.required("signed_info").equals(md5Hex(receipt + productId + PAYMENT_KEY + time), ignoreCase = true))
            throw ApiError.invalid("signed_info")
        if (productId !in SUBSCRIPTION_MONTHS) throw ApiError.invalid("product_id")
        val subscription = subscriptions.getOrPut(receipt) { StubSubscription(me.id, productId, now()) }
        if (subscription.userId != me.id || subscription.productId != productId) throw ApiError.invalid("receipt_data")
        me.vipUntil = subscription.currentPeriodEnd(now())
        Unit
    }

    route("POST", "v1/payments/refresh_subscription") { c ->
        val me = c.me
        subscriptions.values.filter { it.userId == me.id }.maxOfOrNull { it.currentPeriodEnd(now()) }
            ?.let { me.vipUntil = it }
        Unit
    }
}
