package com.zalvaza.himabu.vip

import com.android.billingclient.api.Purchase

/** A Play purchase of [sku], as test code hands it to the billing stand-in (BillingClient.testPurchases, testBuy). */
fun testPurchase(sku: String, token: String) = Purchase(
    """{"orderId":"order-$token","productId":"$sku","purchaseToken":"$token","autoRenewing":true}""", "signature-$token"
)
