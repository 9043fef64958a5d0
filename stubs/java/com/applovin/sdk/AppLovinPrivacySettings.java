// Stand-in for AppLovin's com.applovin.sdk.AppLovinPrivacySettings (an ad network that cannot run here).
// The consent flag is kept, but nothing reads it.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    private static volatile Boolean hasUserConsent;

    private AppLovinPrivacySettings() {
    }

    public static void setHasUserConsent(boolean isUserConsentSet, Context context) {
        hasUserConsent = isUserConsentSet;
    }
}
