// Stand-in for MoPub's com.mopub.common.MoPub (an ad network that cannot run here). Initialization does
// nothing and never reports completion; no ad ever fills.
package com.mopub.common;

import android.content.Context;

public class MoPub {
    private MoPub() {
    }

    public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration,
            SdkInitializationListener sdkInitializationListener) {
    }
}
