// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging needs
// Play services, which do not run here). No push message or new token ever arrives from FCM; a test
// may call onMessageReceived / onNewToken itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
