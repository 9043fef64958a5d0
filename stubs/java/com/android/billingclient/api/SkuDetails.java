// Stand-in for Google Play Billing 2.x's com.android.billingclient.api.SkuDetails (2.x is not served).
// The stand-in client never returns any.
package com.android.billingclient.api;

public class SkuDetails {
    private final String originalJson;

    public SkuDetails(String jsonSkuDetails) {
        this.originalJson = jsonSkuDetails;
    }
}
