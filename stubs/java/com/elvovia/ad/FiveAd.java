// Stand-in for the Five ad SDK's com.elvovia.ad.FiveAd (an ad network that cannot run here; the SDK is
// not served). Initialization is remembered, user attributes are not sent anywhere.
package com.elvovia.ad;

import android.content.Context;

import java.util.List;

public class FiveAd {
    private static volatile FiveAd singleton;

    private final FiveAdConfig config;

    private FiveAd(FiveAdConfig config) {
        this.config = config;
    }

    public static void initialize(Context context, FiveAdConfig config) {
        synchronized (FiveAd.class) {
            if (singleton == null) {
                singleton = new FiveAd(config);
            }
        }
    }

    public static boolean isInitialized() {
        return singleton != null;
    }

    public static FiveAd getSingleton() {
        FiveAd instance = singleton;
        if (instance == null) {
            throw new IllegalStateException("FiveAd.initialize() has not been called");
        }
        return instance;
    }

    public void setMediaUserAttributes(List<MediaUserAttribute> attributes) {
        // Nothing is recorded.
    }

    public static class MediaUserAttribute {
        public final String key;
        public final String value;

        public MediaUserAttribute(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
