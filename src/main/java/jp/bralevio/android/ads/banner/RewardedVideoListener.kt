package jp.bralevio.android.ads.banner

import android.util.Log
import app.qr.util.LogConfig
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener

/**
 * A callback to handle event of [RewardedVideoAd].
 * @param rewardAdUnitId ID of the reward ad
 */
internal class RewardedVideoListener(
  private val rewardedVideoAd: RewardedVideoAd,
  private val rewardedVideoController: RewardedVideoController,
  private val rewardCallback: () -> Unit,
  rewardAdUnitId: String)
  : RewardedVideoAdListener {
  /**
   * Called if an ad failed to load.
   */
  override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
    if (LogConfig.level >= 1) {
      Log.e("${LogConfig.tag}.${LogConfig.tagFor(rewardedVideoController)}",
            "${Thread.currentThread().name} Can not load reward ad, error code: $errorCode")
    }
    // Clearing the field makes isAdLoaded false; nothing reloads here, so another loadAd call is
    // needed.
    rewardedVideoController.rewardedVideoAd = null
  }

  /**
   * Called if an ad is closed.
   */
  override fun onRewardedVideoAdClosed() {
    if (LogConfig.level >= 2) {
      Log.d("${LogConfig.tag}.${LogConfig.tagFor(rewardedVideoController)}",
            "${Thread.currentThread().name} Reward ad closed")
    }
    // Closing drops the ad whether or not the reward was granted.
    rewardedVideoController.rewardedVideoAd = null
  }

  /**
   * Called if an ad is rewarded.
   */
  override fun onRewarded(rewardItem: RewardItem?) =
    rewardCallback()

  /**
   * Leaving the app, opening, starting and completing need no handling; only load, failure, close
   * and reward change state.
   */
  override fun onRewardedVideoAdLeftApplication() {
  }

  /**
   * Called if a reward ad is loaded.
   */
  override fun onRewardedVideoAdLoaded() {
    if (LogConfig.level >= 2) {
      Log.d("${LogConfig.tag}.${LogConfig.tagFor(rewardedVideoController)}",
            "${Thread.currentThread().name} Loaded reward ad")
    }
    // The controller learns of the ad only here, so showAd stays a no-op until this point.
    rewardedVideoController.rewardedVideoAd = rewardedVideoAd
  }

  override fun onRewardedVideoAdOpened() {
  }

  override fun onRewardedVideoCompleted() {
  }

  override fun onRewardedVideoStarted() {
  }
}
