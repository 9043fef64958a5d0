// Stand-in for the Five ad SDK's internal com.elvovia.ad.internal.logger.Logger, used by the SDK's movie
// classes in src. Writes to the device log only; nothing is sent anywhere.
package com.elvovia.ad.internal.logger;

import android.util.Log;

public class Logger {
    private static final String TAG = "FiveAd";

    public Logger() {
    }

    public void logThrowable(Throwable throwable) {
        Log.e(TAG, "", throwable);
    }
}
