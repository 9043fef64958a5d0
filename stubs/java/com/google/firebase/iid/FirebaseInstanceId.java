// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (firebase-iid needs FirebaseApp and
// Play services, which do not run here). It hands out one random token per process, as a fresh install
// gets one; getInstanceId's task has already succeeded, so success listeners run at once; deleteInstanceId
// drops the token, and the next getInstanceId hands out a new one. No token reaches FCM.
package com.google.firebase.iid;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final SecureRandom RANDOM = new SecureRandom();

    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (token == null) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 32; i++) {
                builder.append(Integer.toHexString(RANDOM.nextInt(16)));
            }
            token = builder.toString();
        }
        final String issued = token;
        return new SucceededTask<InstanceIdResult>(new InstanceIdResult() {
            @Override
            public String getToken() {
                return issued;
            }
        });
    }

    public synchronized void deleteInstanceId() {
        token = null;
    }

    private static final class SucceededTask<T> extends Task<T> {
        private final T result;

        SucceededTask(T result) {
            this.result = result;
        }

        @Override
        public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
            listener.onSuccess(result);
            return this;
        }
    }
}
