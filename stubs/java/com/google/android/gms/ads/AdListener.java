// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener (play-services-ads cannot run here).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
