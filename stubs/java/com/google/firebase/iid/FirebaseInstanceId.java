// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (firebase-iid needs FirebaseApp and
// Play services, which do not run here). No instance id or push token is ever issued: getInstanceId
// returns a task that has failed, so success listeners are never called; deleteInstanceId has nothing
// to delete.
package com.google.firebase.iid;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new FailedTask<>(new IllegalStateException("Firebase Instance ID is not available in this build"));
    }

    public void deleteInstanceId() {
        // No instance id was ever created.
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
