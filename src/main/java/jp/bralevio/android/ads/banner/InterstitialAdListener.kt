package jp.bralevio.android.ads.banner

import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import app.qr.util.LogConfig

/**
 * A callback to handle event of [InterstitialAd].
 * @param interstitialAdUnitId ID of the interstitial ad
 * @param interstitialRequest Instance of [AdRequest] for [InterstitialAd.loadAd] method.
 */
internal class InterstitialAdListener(
  private val ad: InterstitialAd,
  private val interstitialAdController: InterstitialAdController,
  interstitialAdUnitId: String,
  interstitialRequest: AdRequest)
  : AdListener() {

  /**
   * Called if the ad fails to load.
   */
  override fun onAdFailedToLoad(errorCode: Int) {
    // Errors log at level 1 and above, debug messages at level 2; the tag uses the controller's
    // class name.
    if (LogConfig.level >= 1) {
      Log.e("${LogConfig.tag}.${LogConfig.tagFor(interstitialAdController)}",
            "${Thread.currentThread().name} Can not load interstitial ad, error code: $errorCode")
    }
    // Clearing the field makes isAdLoaded false and showAd a no-op; nothing reloads here, so
    // another loadAd call is needed.
    interstitialAdController.interstitialAd = null
  }

  /**
   * Called if the ad is closed.
   */
  override fun onAdClosed() {
    if (LogConfig.level >= 2) {
      Log.d("${LogConfig.tag}.${LogConfig.tagFor(interstitialAdController)}",
            "${Thread.currentThread().name} Interstitial ad closed")
    }
    // After closing, the controller holds no ad until the next loadAd succeeds.
    interstitialAdController.interstitialAd = null
  }

  /**
   * Called if the ad is loaded successfully.
   */
  override fun onAdLoaded() {
    if (LogConfig.level >= 2) {
      Log.d("${LogConfig.tag}.${LogConfig.tagFor(interstitialAdController)}",
            "${Thread.currentThread().name} Loaded interstitial ad")
    }
    // Only here does the controller receive the ad, so showAd stays a no-op until this callback.
    interstitialAdController.interstitialAd = ad
  }
}
