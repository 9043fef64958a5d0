// Stand-in for Google Play Billing 2.x's com.android.billingclient.api.Purchase (2.x is not served).
// Read from the purchase JSON Play would return ("productId", "purchaseToken", "orderId",
// "developerPayload", "autoRenewing", "purchaseState": 4 means pending); the stand-in client only
// hands out the ones test code puts in BillingClient.testPurchases.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject parsedJson;
    /** Set by the stand-in client when the purchase is acknowledged. */
    volatile boolean acknowledged;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.parsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getOrderId() {
        return parsedJson.optString("orderId");
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    public String getPurchaseToken() {
        return parsedJson.optString("token", parsedJson.optString("purchaseToken"));
    }

    public String getDeveloperPayload() {
        return parsedJson.optString("developerPayload");
    }

    public boolean isAutoRenewing() {
        return parsedJson.optBoolean("autoRenewing");
    }

    public boolean isAcknowledged() {
        return acknowledged || parsedJson.optBoolean("acknowledged");
    }

    /** 1 = PURCHASED, 2 = PENDING. */
    public int getPurchaseState() {
        return parsedJson.optInt("purchaseState", 0) == 4 ? 2 : 1;
    }

    public String getSignature() {
        return signature;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchaseList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchaseList) {
            this.billingResult = billingResult;
            this.purchaseList = purchaseList;
        }

        public List<Purchase> getPurchasesList() {
            return purchaseList;
        }
    }
}
