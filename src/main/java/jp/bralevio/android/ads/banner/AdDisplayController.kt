package jp.bralevio.android.ads.banner

import kotlin.random.Random

/**
 * Controlling what ad will be shown in a UI.
 */
class AdDisplayController(
  private val nativeAdLoader: NativeAdLoader?,
  private val bannerAd: InFeedAdManager?,
  private val getFiveAdShowingPercent: () -> Int,
  private val onFirstAdLoaded: () -> Unit) {
  /**
   * Flag if the first ad has been loaded or not.
   */
  private var firstAdLoaded = false

  /**
   * Notify [onFirstAdLoaded] that the first ad has been loaded.
   */
  private fun onAdLoaded() {
    // onFirstAdLoaded fires once per controller, whichever loader reports first.
    if (!firstAdLoaded) {
      firstAdLoaded = true
      onFirstAdLoaded()
    }
  }

  /**
   * Start loading ads.
   */
  fun loadAds() {
    bannerAd?.loadInFeedAd { onAdLoaded() }
    nativeAdLoader?.loadAd { onAdLoaded() }
  }

  /**
   * Select either AdView or native ad according to showing percent to set to the ad banner.
   * @return Selected ad. If `null` is returned, do not use any ad.
   */
  fun selectAd(): AdItem? {
    // The percent is read on every call, so changes take effect without rebuilding the controller.
    val showingPercent = getFiveAdShowingPercent()
    val hasAdView = bannerAd?.hasAdView() == true
    val ads = nativeAdLoader?.getAds()

    // nextInt(101) gives 0..100, so percent 100 always picks the AdView and percent 0 still does 1
    // time in 101. At 100 native ads are never used; at 0 the fallback AdView branch is skipped.
    return when {
      // Show AdView if there is any and probability of showing it is satisfied
      hasAdView && Random.nextInt(101) <= showingPercent ->
        AdViewHolder(bannerAd!!.takeAdView()!!)
      // Show random one from native ad
      (ads != null && ads.isNotEmpty()) &&
        showingPercent < 100 ->
        ads.random() as AdItem
      // If there is no native ad and AdView has not been shown, show AdView.
      hasAdView && showingPercent > 0 ->
        AdViewHolder(bannerAd!!.takeAdView()!!)
      // Otherwise, no ad is selected.
      else -> null
    }
  }
}
