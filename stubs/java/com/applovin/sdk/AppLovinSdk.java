// Stand-in for AppLovin's com.applovin.sdk.AppLovinSdk (an ad network that cannot run here).
// Initialization does nothing; no ad ever fills.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdk {
    private AppLovinSdk() {
    }

    public static void initializeSdk(Context context) {
    }
}
