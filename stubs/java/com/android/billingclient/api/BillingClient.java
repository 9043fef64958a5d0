// Stand-in for Google Play Billing 2.x's com.android.billingclient.api.BillingClient (2.x is not served;
// Play billing cannot run here). The client connects and answers UNPAID: no purchases, no SKU details,
// and launchBillingFlow returns BILLING_UNAVAILABLE. Only test code may simulate a paid state, through
// testPurchases and testBuy; nothing in main code sets them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {
    // BillingResponseCode values
    private static final int OK = 0;
    private static final int SERVICE_DISCONNECTED = -1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_NOT_OWNED = 8;

    /**
     * Test hook only: the purchases queryPurchases reports (as if the Play account owned them), and
     * the ones consumeAsync / acknowledgePurchase accept. Empty by default, which is the unpaid
     * state. Main code must never set this.
     */
    @VisibleForTesting
    public static volatile List<Purchase> testPurchases = Collections.emptyList();

    /** Clients between startConnection and endConnection: the ones Play tells of new purchases. */
    private static final List<BillingClient> connected = new CopyOnWriteArrayList<>();

    /**
     * Test hook only: as if the Play account bought [purchase] outside the app (e.g. by redeeming a code
     * in the Play Store): it joins testPurchases and every connected client's PurchasesUpdatedListener
     * hears of it, as Play reports such purchases. Main code must never call this.
     */
    @VisibleForTesting
    public static void testBuy(Purchase purchase) {
        List<Purchase> owned = new ArrayList<>(testPurchases);
        owned.add(purchase);
        testPurchases = owned;
        for (BillingClient client : connected) {
            client.purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(OK, ""), new ArrayList<>(Collections.singletonList(purchase)));
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        connected.add(this);
        listener.onBillingSetupFinished(new BillingResult(OK, ""));
    }

    public void endConnection() {
        ready = false;
        connected.remove(this);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(SERVICE_DISCONNECTED, "Billing service is not connected");
        }
        return new BillingResult(BILLING_UNAVAILABLE, "Google Play billing is not available in this build");
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(new BillingResult(SERVICE_DISCONNECTED, "Billing service is not connected"), null);
        }
        return new Purchase.PurchasesResult(new BillingResult(OK, ""), new ArrayList<>(testPurchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!ready) {
            listener.onSkuDetailsResponse(new BillingResult(SERVICE_DISCONNECTED, "Billing service is not connected"), null);
            return;
        }
        // No product is offered here.
        listener.onSkuDetailsResponse(new BillingResult(OK, ""), new ArrayList<SkuDetails>());
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        listener.onConsumeResponse(removeOwned(token), token);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult result = findOwned(params.getPurchaseToken());
        if (result.getResponseCode() == OK) {
            for (Purchase purchase : testPurchases) {
                if (params.getPurchaseToken().equals(purchase.getPurchaseToken())) {
                    purchase.acknowledged = true;
                }
            }
        }
        listener.onAcknowledgePurchaseResponse(result);
    }

    private BillingResult findOwned(String token) {
        if (!ready) {
            return new BillingResult(SERVICE_DISCONNECTED, "Billing service is not connected");
        }
        if (token == null || token.isEmpty()) {
            return new BillingResult(DEVELOPER_ERROR, "Purchase token must be set");
        }
        for (Purchase purchase : testPurchases) {
            if (token.equals(purchase.getPurchaseToken())) {
                return new BillingResult(OK, "");
            }
        }
        return new BillingResult(ITEM_NOT_OWNED, "Item not owned");
    }

    private synchronized BillingResult removeOwned(String token) {
        BillingResult result = findOwned(token);
        if (result.getResponseCode() == OK) {
            List<Purchase> remaining = new ArrayList<>();
            for (Purchase purchase : testPurchases) {
                if (!token.equals(purchase.getPurchaseToken())) {
                    remaining.add(purchase);
                }
            }
            testPurchases = remaining;
        }
        return result;
    }

    public static final class Builder {
        private final Context context;
        private boolean pendingPurchasesEnabled;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            this.pendingPurchasesEnabled = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled. Enable this by calling 'enablePendingPurchases()' on BillingClientBuilder.");
            }
            return new BillingClient(listener);
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }
}
