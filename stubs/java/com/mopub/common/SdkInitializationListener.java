// Stand-in for MoPub's com.mopub.common.SdkInitializationListener (an ad network that cannot run here).
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
