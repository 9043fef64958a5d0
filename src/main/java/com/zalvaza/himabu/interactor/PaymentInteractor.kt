/*
 * Sends purchase and subscription receipts to HimabuApi. sendPayment and removePenalty each fetch
 * a server timestamp first. They compute a checksum by passing the receipt data, product id, a
 * configured key and that timestamp to EmojiDetector.hash, and log the request values through
 * LogConfig. sendPayment and refreshSubscription then chain userInteractor.refreshUser, so callers
 * get the refreshed user only after the server call completes.
 */
package com.zalvaza.himabu.interactor

import app.qr.util.LogConfig
import app.imageloader.text.EmojiDetector
import android.util.Log
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.api.HimabuApi
import com.zalvaza.himabu.api.response.GetUserResponse
import com.zalvaza.himabu.api.response.GetUserTimestampResponse
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.Single
import io.reactivex.functions.Function

class PaymentInteractor(
    config: HimabuConfig,
    account: AccountManager,
    api: HimabuApi,
    userInteractor: AccountRepository
) {
    /**
     * Assigned in the init block at the end of the class rather than at declaration.
     */
    val api: HimabuApi
    private val userInteractor: AccountRepository
    val config: HimabuConfig
    /**
     * andThen subscribes to the user refresh only after refreshSubscription completes. An error
     * from either step ends the Single with that error.
     */
    fun refreshSubscription(): Single<GetUserResponse> {
        return api.refreshSubscription()
            .andThen(userInteractor.refreshUser().toSingle())
    }

    fun sendPayment(
        action: String,
        receiptData: String,
        productId: String,
        signature: String,
        orderId: String
    ): Single<GetUserResponse> {
        // The timestamp has to be fetched before the payment call because it goes into both the
        // request and the checksum. The trailing andThen then refreshes the user only once the
        // chosen payment call has completed.
        return api.getTimestamp().flatMapCompletable(object :
            Function<GetUserTimestampResponse, CompletableSource> {
            override fun apply(response: GetUserTimestampResponse): CompletableSource {
                val timestamp: Long = response.time

                val json = receiptData

                // signs the purchase data together with the server timestamp
                val checksum =
                    EmojiDetector.hash(json + productId + config.appsflyerApiKey + timestamp)
                // Each debug line is written only when LogConfig.level is at least 2. It is tagged
                // with LogConfig.tag plus the per-class suffix from tagFor and prefixed with the
                // current thread name.
                val log = LogConfig
                if (log.level >= 2) Log.d(
                    log.tag + "." + log.tagFor(this@PaymentInteractor),
                    Thread.currentThread().getName() + " " + "receiptData length: " + json.length
                )
                if (log.level >= 2) Log.d(
                    log.tag + "." + log.tagFor(this@PaymentInteractor),
                    Thread.currentThread().getName() + " " + "signature: " + signature
                )
                if (log.level >= 2) Log.d(
                    log.tag + "." + log.tagFor(this@PaymentInteractor),
                    Thread.currentThread().getName() + " " + "orderId: " + orderId
                )
                if (log.level >= 2) Log.d(
                    log.tag + "." + log.tagFor(this@PaymentInteractor),
                    Thread.currentThread().getName() + " " + "productId: " + productId
                )
                if (log.level >= 2) Log.d(
                    log.tag + "." + log.tagFor(this@PaymentInteractor),
                    Thread.currentThread().getName() + " " + "timestamp: " + timestamp
                )
                if (log.level >= 2) Log.d(
                    log.tag + "." + log.tagFor(this@PaymentInteractor),
                    Thread.currentThread().getName() + " " + "signedInfo: " + checksum
                )

                // Only the exact string "subscribe" selects the subscription endpoint, which takes
                // the order id but not the signature. Any other action, for example "purchase",
                // goes to sendPayment with the action passed through unchanged.
                if (action == "subscribe") {
                    return api.sendSubscriptionPayment(
                        receiptData,
                        orderId,
                        productId,
                        timestamp,
                        checksum,
                        "android"
                    )
                } else {

                    return api.sendPayment(
                        action,
                        receiptData,
                        signature,
                        productId,
                        timestamp,
                        checksum,
                        "android"
                    )
                }
            }
        })
            .andThen(userInteractor.refreshUser().toSingle())
    }

    /**
     * Signs and logs the same way as sendPayment, but the returned Completable only reports
     * whether the removal call succeeded; the user is not refreshed here.
     */
    fun removePenalty(receiptData: String, productId: String): Completable {
        return api.getTimestamp().flatMapCompletable(object :
            io.reactivex.functions.Function<GetUserTimestampResponse, CompletableSource> {
            override fun apply(response: GetUserTimestampResponse): CompletableSource {
                val timestamp: Long = response.time

                val json = receiptData

                // signs the purchase data together with the server timestamp
                val checksum =
                    EmojiDetector.hash(json + productId + config.appsflyerApiKey + timestamp)
                val log = LogConfig
                if (log.level >= 2) Log.d(
                    log.tag + "." + log.tagFor(this@PaymentInteractor),
                    Thread.currentThread().getName() + " " + "receiptData length: " + json.length
                )
                if (log.level >= 2) Log.d(
                    log.tag + "." + log.tagFor(this@PaymentInteractor),
                    Thread.currentThread().getName() + " " + "productId: " + productId
                )
                if (log.level >= 2) Log.d(
                    log.tag + "." + log.tagFor(this@PaymentInteractor),
                    Thread.currentThread().getName() + " " + "timestamp: " + timestamp
                )
                if (log.level >= 2) Log.d(
                    log.tag + "." + log.tagFor(this@PaymentInteractor),
                    Thread.currentThread().getName() + " " + "signedInfo: " + checksum
                )

                // The checksum comes from the same formula as in sendPayment, so an identical
                // receipt, product and timestamp give the same value.
                return api.removePenalty(
                    receiptData,
                    productId,
                    checksum,
                    timestamp
                )
            }
        })
    }

    /**
     * Copies the config, api and userInteractor constructor parameters into the stored properties;
     * account is not kept.
     */
    init {
        this.config = config
        this.api = api
        this.userInteractor = userInteractor
    }
}
