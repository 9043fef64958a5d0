package jp.bralevio.android.ads.banner

import com.google.android.gms.ads.formats.UnifiedNativeAd

/**
 * Native ad holder.
 * This is for caching native ad.
 * @param timestamp Timestamp that the ad is loaded
 */
class NativeAdHolder(
  val ad: UnifiedNativeAd,
  val timestamp: Long): AdItem
