// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessaging (firebase-messaging needs
// FirebaseApp and Play services, which do not run here). Topic subscriptions cannot reach FCM: the
// returned task has failed.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        return new FailedTask<>(new IllegalStateException("Firebase Cloud Messaging is not available in this build"));
    }

    private static final class FailedTask<T> extends Task<T> {
        private final Exception exception;

        FailedTask(Exception exception) {
            this.exception = exception;
        }

        @Override
        public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
            // A failed task never calls its success listeners.
            return this;
        }
    }
}
