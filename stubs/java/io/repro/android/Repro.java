// Stand-in for the Repro SDK's io.repro.android.Repro (not served by any Maven registry). Analytics and
// Repro's own push messages cannot run here: nothing is recorded, and since Repro sends no push message,
// every message is one the app should handle itself.
package io.repro.android;

import android.app.Application;
import android.content.Context;

import java.util.Map;

public final class Repro {
    private Repro() {
    }

    public static void setup(Application application, String token) {
    }

    public static void enablePushNotification() {
    }

    public static void setUserID(String userId) {
    }

    public static void setStringUserProfile(String key, String value) {
    }

    public static void track(String eventName, Map<String, Object> properties) {
    }

    public static void setPushRegistrationID(String registrationId) {
    }

    public static boolean applicationShouldHandlePushNotification(Context context, Map<String, String> data) {
        return true;
    }
}
