/*
 * Ties an AdMob AdView to a host lifecycle: once registered as an observer, each annotated method
 * runs when the owner reaches ON_PAUSE, ON_RESUME or ON_DESTROY. It logs the thread name and then
 * forwards the matching call to the one AdView given at construction.
 */
package jp.bralevio.android.ads

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.google.android.gms.ads.AdView
import app.qr.util.LogConfig

/**
 * Forwards lifecycle events of the host to the [AdView].
 */
class AdMobAdViewLifecycleObserver(private val adView: AdView) : LifecycleObserver {

  /**
   * Destroy the AdView.
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  fun onDestroy() {
    // Debug logging happens only at LogConfig.level 2 or higher; the AdView call below runs
    // regardless of the level.
    if (LogConfig.level >= 2) {
      Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}",
            "${Thread.currentThread().name} onDestroy")
    }
    adView.destroy()
  }

  /**
   * Pause the AdView.
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
  fun onPause() {
    if (LogConfig.level >= 2) {
      Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}",
            "${Thread.currentThread().name} onPause")
    }
    adView.pause()
  }

  /**
   * Resume the AdView.
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
  fun onResume() {
    if (LogConfig.level >= 2) {
      Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}",
            "${Thread.currentThread().name} onResume")
    }
    adView.resume()
  }
}
