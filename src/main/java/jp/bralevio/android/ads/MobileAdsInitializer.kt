package jp.bralevio.android.ads

import android.content.Context

/**
 * Handle initialization of the ads SDK.
 */
object MobileAdsInitializer {
  /**
   * Initialize the ads SDK.
   * @param context Context
   */
  fun initialize(context: Context) {
    // All setup is delegated; this object only passes the context along.
    com.google.android.gms.ads.MobileAds.initialize(context)
  }
}
