package jp.bralevio.android.ads.banner

import android.content.Context
import com.google.ads.mediation.nend.NendAdapter
import com.google.ads.mediation.nend.NendExtrasBundleBuilder
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

/**
 * Handle an instance of [InterstitialAd].
 */
class InterstitialAdController  {
  /**
   * An [InterstitialAd] instance.
   */
  internal var interstitialAd: InterstitialAd? = null
    /**
     * Set an instance of [InterstitialAd] to the field.
     * @param interstitialAd InterstitialAd object to show
     */
    internal set

  /**
   * Show ad.
   * Nothing happens if no ad is loaded.
   */
  fun showAd() {
    // The null check happens in isAdLoaded, which returns false for a null field.
    if (isAdLoaded())
      interstitialAd!!.show()
  }

  /**
   * Check if an ad has been loaded or not.
   */
  fun isAdLoaded() =
    interstitialAd?.isLoaded ?: false

  /**
   * Load an interstitial ad.
   * @param context Context
   * @param interstitialAdUnitId ID of the interstitial ad
   */
  fun loadAd(context: Context, interstitialAdUnitId: String) {
    val extras = NendExtrasBundleBuilder().apply {
      setInterstitialType(NendAdapter.InterstitialType.TYPE_VIDEO)
    }.build()

    // The extras bundle is attached for NendAdapter only; the same request is also handed to the
    // listener.
    val interstitialRequest = AdRequest.Builder()
      .addNetworkExtrasBundle(NendAdapter::class.java,
                              extras)
      .build()

    // The new ad is not stored here; the listener assigns it only after it loads, so showAd
    // ignores it until then.
    InterstitialAd(context).apply {
      adUnitId = interstitialAdUnitId
      adListener = InterstitialAdListener(this, this@InterstitialAdController, interstitialAdUnitId, interstitialRequest)
      loadAd(interstitialRequest)
    }
  }
}
