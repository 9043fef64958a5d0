package jp.bralevio.android.ads.banner

import android.app.Activity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardedVideoAd

/**
 * Handle an instance of [RewardedVideoAd].
 */
class RewardedVideoController  {
  /**
   * An [RewardedVideoAd] instance.
   */
  internal var rewardedVideoAd: RewardedVideoAd? = null
    /** Set an instance of [RewardedVideoAd] to the field. */
    internal set

  /**
   * Show ad.
   * Nothing happens if no ad is loaded.
   */
  fun showAd() {
    // isAdLoaded returns false for a null field, so show runs only on an ad the listener reported
    // loaded.
    if (isAdLoaded())
      rewardedVideoAd!!.show()
  }

  /**
   * Check if an ad has been loaded.
   */
  fun isAdLoaded() =
    rewardedVideoAd?.isLoaded ?: false

  /**
   * Load a reward ad.
   * @param activity Activity
   * @param rewardAdUnitId ID of the reward ad
   * @param onRewarded callback method to be called
   * when the user is rewarded.
   */
  fun loadAd(activity: Activity, rewardAdUnitId: String, onRewarded: () -> Unit) {
    MobileAds.getRewardedVideoAdInstance(activity).also {
      // The listener is set before loadAd so no callback is missed; the field is filled only when
      // the listener reports a loaded ad.
      it.rewardedVideoAdListener = RewardedVideoListener(it, this, onRewarded, rewardAdUnitId)
      it.loadAd(rewardAdUnitId, AdRequest.Builder().build())
    }
  }
}
