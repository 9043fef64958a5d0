package jp.bralevio.android.ads.banner

import android.app.Activity
import android.util.Log
import app.qr.util.LogConfig
import app.qr.util.TimeUtils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.UnifiedNativeAd
import java.util.concurrent.TimeUnit

/**
 * Loads native ad and output a collection of cached ads.
 * The ad cache expires in 10 minutes and available ads
 * will be decreased naturally.
 */
class NativeAdLoader(activity: Activity,
                     nativeAdUnitId: String) {
  /**
   * One AdLoader per instance; each successful load adds one ad to the cache and then calls the
   * latest stored callback.
   */
  private val adLoader = AdLoader.Builder(activity, nativeAdUnitId)
    .forUnifiedNativeAd { nativeAd ->
      /**
       * Called if the ad is loaded successfully.
       */
      if (LogConfig.level >= 2) {
        Log.d("${LogConfig.tag}.${LogConfig.tagFor(this@NativeAdLoader)}",
              "${Thread.currentThread().name} Loaded native ad")
      }
      addAd(nativeAd)
      // The ad is added first, so getAds already contains it when the callback runs.
      onAdLoaded()
    }
    .withAdListener(object: AdListener() {
      /**
       * Called if the ad fails to load.
       */
      override fun onAdFailedToLoad(errorCode: Int) {
        // Failure is only logged; the callback is not called, so the caller waits for a later
        // successful load.
        if (LogConfig.level >= 1) {
          Log.e("${LogConfig.tag}.${LogConfig.tagFor(this@NativeAdLoader)}",
                "${Thread.currentThread().name} Failed to load native ad. Error code: $errorCode")
        }
      }
    })
    .build()

  /**
   * List of Native ads which have loaded.
   * The ads which has been loaded more then 10 minutes
   * before are removed when [getAds] is called.
   */
  private var ads = emptyList<NativeAdHolder>()

  /**
   * Event to be called when a new native ad is loaded.
   * Dummy lambda is set as default.
   */
  private var onAdLoaded = {}

  /**
   * Add native ad holder to [ads] with current time.
   * @param nativeAd native ad object
   */
  private fun addAd(nativeAd: UnifiedNativeAd) {
    val holder = NativeAdHolder(nativeAd, TimeUtils.currentMillis())
    // The list is replaced, not mutated, so a list returned by getAds is not changed by later
    // loads.
    ads = ads + holder
  }

  /**
   * Remove ads which are cached more than timeout minutes.
   */
  private fun removeExpiredAds() {
    val timeOut = TimeUnit.MINUTES.toMillis(10)
    // An ad survives while younger than 10 minutes: loaded at t=0, it is kept at 599999 ms and
    // removed at 600000 ms.
    ads = ads.filter { it.timestamp > TimeUtils.currentMillis() - timeOut }
  }

  /**
   * Get list of [ads] after removing expired ones.
   */
  fun getAds(): List<NativeAdHolder> {
    // Expiry is checked only here, so the size test in loadAd may still count expired ads.
    removeExpiredAds()
    return ads
  }

  /**
   * Load new ad.
   * @param onAdLoaded Callback to be called when a new native ad is loaded
   */
  fun loadAd(onAdLoaded: () -> Unit) {
    when {
      // At most 10 cached ads; no request is made when full, and the stored callback is not
      // replaced.
      ads.size >= 10 ->
        return
      !adLoader.isLoading -> {
        // Only the latest callback is kept; a call made while loading is skipped and its callback
        // is never stored.
        this.onAdLoaded = onAdLoaded
        adLoader.loadAd(AdRequest.Builder().build())
      }
      else ->
        if (LogConfig.level >= 2) {
          Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}",
                "${Thread.currentThread().name} Load native ad too often")
        }
    }
  }
}
