// Stand-in for Firebase's com.google.firebase.iid.InstanceIdResult (firebase-iid needs FirebaseApp and
// Play services, which do not run here).
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
