// Stand-in for the nend AdMob mediation adapter's com.google.ads.mediation.nend.NendExtrasBundleBuilder
// (not served by any Maven registry): builds the network extras Bundle.
package com.google.ads.mediation.nend;

import android.os.Bundle;

public class NendExtrasBundleBuilder {
    private static final String KEY_INTERSTITIAL_TYPE = "key_interstitial_type";

    private NendAdapter.InterstitialType interstitialType;

    public NendExtrasBundleBuilder() {
    }

    public NendExtrasBundleBuilder setInterstitialType(NendAdapter.InterstitialType type) {
        this.interstitialType = type;
        return this;
    }

    public Bundle build() {
        Bundle bundle = new Bundle();
        if (interstitialType != null) {
            bundle.putSerializable(KEY_INTERSTITIAL_TYPE, interstitialType);
        }
        return bundle;
    }
}
