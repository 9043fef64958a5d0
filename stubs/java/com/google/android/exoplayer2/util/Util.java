// Stand-in for ExoPlayer 2.10's com.google.android.exoplayer2.util.Util: the user agent string.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public final class Util {
  private Util() {
  }

  /** "appName/versionName (Linux;Android release) ExoPlayerLib/version", as ExoPlayer builds it. */
  public static String getUserAgent(Context context, String applicationName) {
    String versionName;
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      versionName = info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      versionName = "?";
    }
    return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE
        + ") ExoPlayerLib/2.10.4";
  }
}
