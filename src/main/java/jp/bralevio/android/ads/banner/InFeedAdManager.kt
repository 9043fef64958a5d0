/*
 * Holds at most one loaded in-feed ad view and gates new loads on elapsed time, an in-flight flag,
 * and whether the last ad was taken. A successful load stores the layout, clears ready and runs
 * the caller's callback. takeAdView sets ready again so that the next load may start.
 */
package jp.bralevio.android.ads.banner

import android.app.Activity
import android.util.Log
import android.view.View
import app.qr.util.LogConfig
import app.qr.util.TimeUtils
import com.elvovia.ad.FiveAdCustomLayout
import com.elvovia.ad.FiveAdInterface
import com.elvovia.ad.FiveAdListener

class InFeedAdManager(
    private val activity: Activity,
    private val inFeedSlotId: String,
    private val layoutType: Int,
) {

    /**
     * Stays set after takeAdView, so the same view is returned again until a newer successful load
     * replaces it.
     */
    private var adView: View? = null
    /**
     * Holds seconds from TimeUtils.currentSeconds(); its starting value of 0 lets the first call
     * pass the time check.
     */
    private var lastLoadTime: Long = 0
    private var loading: Boolean = false
    /**
     * Starts true so the first load is allowed; a successful load clears it and takeAdView sets it
     * again.
     */
    private var ready: Boolean = true

    fun hasAdView(): Boolean {
        return adView != null
    }

    fun takeAdView(): View? {
        ready = true
        return adView
    }

    fun loadInFeedAd(onAdLoaded: () -> Unit) {
        val now = TimeUtils.currentSeconds()
        // Load only if the last request is old enough, none is running and the previous ad was taken
        if (lastLoadTime + 3 < now && !loading && ready) {
            val layout = FiveAdCustomLayout(activity, inFeedSlotId, layoutType)
            layout.setListener(object : FiveAdListener {
                override fun onFiveAdError(fiveAdInterface: FiveAdInterface, errorCode: FiveAdListener.ErrorCode) {
                    if (LogConfig.level >= 1) {
                        val tag = LogConfig.tag + "." + LogConfig.tagFor(this@InFeedAdManager)
                        Log.e(tag, Thread.currentThread().name + " " + "Can not load infeed ad, error code: $errorCode")
                    }
                    // On error only loading is cleared, while ready stays true and lastLoadTime
                    // keeps the request time, so a retry passes once more than 3 seconds have gone
                    // by.
                    loading = false
                }

                override fun onFiveAdLoad(fiveAdInterface: FiveAdInterface) {
                    if (LogConfig.level >= 2) {
                        val tag = LogConfig.tag + "." + LogConfig.tagFor(this@InFeedAdManager)
                        Log.d(tag, Thread.currentThread().name + " Loaded infeed ad")
                    }
                    loading = false
                    // ready is cleared before onAdLoaded runs, so a load requested from inside
                    // that callback is rejected until takeAdView is called.
                    ready = false
                    adView = layout
                    onAdLoaded()
                }

                override fun onFiveAdReplay(fiveAdInterface: FiveAdInterface) {}

                override fun onFiveAdClick(fiveAdInterface: FiveAdInterface) {}

                override fun onFiveAdStart(fiveAdInterface: FiveAdInterface) {}

                override fun onFiveAdClose(fiveAdInterface: FiveAdInterface) {}

                override fun onFiveAdPause(fiveAdInterface: FiveAdInterface) {}

                override fun onFiveAdResume(fiveAdInterface: FiveAdInterface) {}

                override fun onFiveAdImpressionImage(fiveAdInterface: FiveAdInterface) {}

                override fun onFiveAdStall(fiveAdInterface: FiveAdInterface) {}

                override fun onFiveAdRecover(fiveAdInterface: FiveAdInterface) {}

                override fun onFiveAdViewThrough(fiveAdInterface: FiveAdInterface) {}

            })
            // Both fields are set before loadAdAsync() is called, so a call made in the meantime is
            // rejected.
            lastLoadTime = now
            loading = true
            layout.loadAdAsync()
        }
    }

    companion object {}
}
