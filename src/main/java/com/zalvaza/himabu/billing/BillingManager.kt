/*
 * Wraps a Google Play BillingClient so that purchase updates from Play go to handlePurchases,
 * which passes each completed purchase to the onPurchased callback. Callers must call
 * startConnection and wait for onSetupFinished before calling launchBillingFlow, because
 * launchBillingFlow returns early while the client is not ready. launchBillingFlow first looks up
 * the SKU asynchronously and shows the purchase UI only when that lookup finds it. consume and
 * acknowledgePurchase only log their results. A failed setup or a lost connection ends the
 * connection and does not retry.
 */
package com.zalvaza.himabu.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import app.qr.util.LogConfig
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.zalvaza.himabu.format.toJson

class BillingManager(
    context: Context,
    private val onPurchased: (Purchase) -> Unit = {},
) {
    // The listener sends every purchase update from this client to handlePurchases. The library
    // requires enablePendingPurchases before build.
    private val billingClient = BillingClient.newBuilder(context)
        .enablePendingPurchases()
        .setListener(PurchasesUpdatedListener { result, purchases -> handlePurchases(result, purchases) })
        .build()

    val isReady: Boolean
        get() = billingClient.isReady

    fun consume(purchase: Purchase) {
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .setDeveloperPayload(purchase.developerPayload)
            .build()
        // The result is only logged, so the caller never learns whether the consume succeeded. A
        // failed consume leaves the purchase unconsumed.
        billingClient.consumeAsync(consumeParams) { result, token ->
            d { "BillingResult: ${result.toJson()}\nPurchaseToken: ${token?.toJson()}" }
        }
    }

    fun endConnection() {
        // Returns without doing anything when the client is not ready, so a second call or a call
        // before setup does nothing.
        if (!isReady) return

        billingClient.endConnection()
    }

    fun startConnection(onSetupFinished: () -> Unit = {}) {
        billingClient.startConnection(
            object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    d { "onBillingSetupFinished, BillingResult: ${billingResult.toJson()}" }

                    // On failure onSetupFinished is never invoked, so code waiting on it does not
                    // proceed.
                    if (billingResult.isSuccess()) {
                        onSetupFinished()
                    } else {
                        endConnection()
                    }
                }

                override fun onBillingServiceDisconnected() {
                    e { "onBillingServiceDisconnected" }

                    // Nothing reconnects here. isReady turns false, and later launchBillingFlow
                    // calls log an error and return until startConnection is called again.
                    endConnection()
                }
            },
        )
    }

    /**
     * SKU 商品情報を問い合わせて、見つかればら課金フローのUIを表示します
     */
    fun launchBillingFlow(activity: Activity, sku: String, skuType: String) {
        if (!isReady) {
            e { "BillingClient is not ready" }
            return
        }

        // The lambda runs only when the query succeeds and returns at least one SkuDetails.
        // Otherwise no UI appears and the caller is not told.
        querySkuDetails(sku, skuType) {
            val flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(it)
                .build()
            billingClient.launchBillingFlow(activity, flowParams)
        }
    }

    fun acknowledgePurchase(purchase: Purchase) {
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .setDeveloperPayload(purchase.developerPayload)
            .build()
        // As with consume, the result is only logged.
        billingClient.acknowledgePurchase(params) { result ->
            d { "BillingResult: ${result.toJson()}" }
        }
    }

    /**
     * サブスクリプションの状況を確認します
     */
    fun hasSubscription(sku: String): Boolean {
        // A synchronous query of subscription purchases. A cancelled subscription to sku has
        // isAutoRenewing false, so it counts as not subscribed.
        val purchasesResult = billingClient.queryPurchases("subs")
        d { "PurchasesResult: ${purchasesResult.toJson()}" }

        return purchasesResult.purchasesList.let {
            it.any { purchase -> purchase.sku == sku && purchase.isAutoRenewing }
        }
    }

    // Response code 0 is BillingResponseCode.OK.
    private fun BillingResult.isSuccess() = responseCode == 0

    private fun handlePurchases(result: BillingResult, purchases: MutableList<Purchase>?) {
        d { "BillingResult: ${result.toJson()}\nPurchases: ${purchases?.toJson()}" }

        // Any other code, for example a user cancellation, drops the whole purchase list without
        // calling onPurchased.
        if (!result.isSuccess()) return

        // Only purchaseState 1, which is PURCHASED, reaches onPurchased. Pending purchases are
        // filtered out here.
        purchases?.filter { it.purchaseState == 1 }?.forEach(onPurchased)
    }

    private fun querySkuDetails(sku: String, skuType: String, callback: (SkuDetails) -> Unit) {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(listOf(sku))
            .setType(skuType)
            .build()
        billingClient.querySkuDetailsAsync(params) { result, skuDetails ->
            d { "BillingResult: ${result.toJson()}\nSkuDetailsList: ${skuDetails.toJson()}" }

            if (!result.isSuccess()) return@querySkuDetailsAsync

            // Only one sku is requested, so the first entry is used.
            skuDetails.firstOrNull()?.also(callback)
        }
    }
}

// Debug log tagged with the receiver's class, written when the log level is at least 2
private inline fun Any.d(message: () -> String) {
    if (LogConfig.level >= 2) {
        Log.d(
            LogConfig.tag + "." + LogConfig.tagFor(this),
            Thread.currentThread().name + " " + message(),
        )
    }
}

// Error log tagged with the receiver's class, written when the log level is at least 1
private inline fun Any.e(message: () -> String) {
    if (LogConfig.level >= 1) {
        Log.e(
            LogConfig.tag + "." + LogConfig.tagFor(this),
            Thread.currentThread().name + " " + message(),
        )
    }
}
