// Stand-in for Play services' com.google.android.gms.ads.identifier.AdvertisingIdClient
// (play-services-ads-identifier). Answers as a device without Google Play services does:
// getAdvertisingIdInfo throws GooglePlayServicesNotAvailableException.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.IOException;

public class AdvertisingIdClient {
    // ConnectionResult.SERVICE_MISSING
    private static final int SERVICE_MISSING = 1;

    private AdvertisingIdClient() {
    }

    /**
     * Throws on every thread; the real method also throws IllegalStateException when called on the
     * main thread, a check this stub lacks.
     */
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException {
        throw new GooglePlayServicesNotAvailableException(SERVICE_MISSING);
    }

    public static final class Info {
        private final String advertisingId;
        private final boolean limitAdTrackingEnabled;

        public Info(String advertisingId, boolean limitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return advertisingId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
