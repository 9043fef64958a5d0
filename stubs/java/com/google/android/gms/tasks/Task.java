// Stand-in for Play services' com.google.android.gms.tasks.Task (play-services-tasks; the Firebase
// stand-ins here hand it out). Only the member the project calls.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);
}
