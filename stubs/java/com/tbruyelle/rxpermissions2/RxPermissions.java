// Stand-in for RxPermissions 2's com.tbruyelle.rxpermissions2.RxPermissions (not served). It shows
// no system permission dialog: request(...) answers, when subscribed, whether all the permissions
// are already granted to the app.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import io.reactivex.Observable;
import java.util.concurrent.Callable;

public class RxPermissions {
  private final FragmentActivity activity;

  public RxPermissions(FragmentActivity activity) {
    this.activity = activity;
  }

  public Observable<Boolean> request(final String... permissions) {
    return Observable.fromCallable(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return isGranted(permissions);
      }
    });
  }

  private boolean isGranted(String... permissions) {
    for (String permission : permissions) {
      if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }
}
