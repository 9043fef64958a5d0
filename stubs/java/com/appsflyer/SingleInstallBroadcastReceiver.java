// Stand-in for AppsFlyer's com.appsflyer.SingleInstallBroadcastReceiver (4.x API). The install referrer
// is not sent anywhere.
package com.appsflyer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SingleInstallBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
