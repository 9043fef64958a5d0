// Stand-in for Fabric's io.fabric.sdk.android.Fabric (not served by any Maven registry). Crash and
// analytics reporting cannot run here: the kits are kept, nothing is sent.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static volatile Fabric singleton;

    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            synchronized (Fabric.class) {
                if (singleton == null) {
                    singleton = new Fabric(kits.clone());
                }
            }
        }
        return singleton;
    }
}
