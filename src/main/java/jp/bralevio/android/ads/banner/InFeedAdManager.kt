package jp.bralevio.android.ads.banner

import android.app.Activity
import android.util.Log
import android.view.View
import app.qr.util.LogConfig
import app.qr.util.TimeUtils
import com.elvovia.ad.FiveAdCustomLayout
import com.elvovia.ad.FiveAdInterface
import com.elvovia.ad.FiveAdListener

/**
 * Keeps at most one pending in-feed ad view. A new load is blocked until the caller takes the
 * current one.
 */
class InFeedAdManager(
    private val activity: Activity,
    private val inFeedSlotId: String,
    private val layoutType: Int,
) {

    private var adView: View? = null
    /**
     * Zero lets the first call pass the interval check.
     */
    private var lastLoadTime: Long = 0
    private var loading: Boolean = false
    /**
     * Starts true so a load is allowed before any ad has been taken.
     */
    private var ready: Boolean = true

    fun hasAdView(): Boolean {
        return adView != null
    }

    /**
     * Unblocks the next load but keeps adView, so hasAdView stays true and this returns the same
     * view until a new ad replaces it.
     */
    fun takeAdView(): View? {
        ready = true
        return adView
    }

    fun loadInFeedAd(onAdLoaded: () -> Unit) {
        // The check is strict: with lastLoadTime 100, loading resumes only once now reaches 104.
        val now = TimeUtils.currentSeconds()
        // Load only if the last request is old enough, none is running and the previous ad was taken
        if (lastLoadTime + 3 < now && !loading && ready) {
            val layout = FiveAdCustomLayout(activity, inFeedSlotId, layoutType)
            layout.setListener(object : FiveAdListener {
                override fun a(fiveAdInterface: FiveAdInterface, errorCode: FiveAdListener.ErrorCode) {
                    if (LogConfig.logLevel() >= 1) {
                        val tag = LogConfig.tagPrefix() + "." + LogConfig.className(this@InFeedAdManager)
                        Log.e(tag, Thread.currentThread().name + " " + "Can not load infeed ad, error code: $errorCode")
                    }
                    // Only loading is cleared here, so a retry is allowed once the interval
                    // passes. A failed request still counts toward the interval.
                    loading = false
                }

                override fun b(fiveAdInterface: FiveAdInterface) {
                    if (LogConfig.logLevel() >= 2) {
                        val tag = LogConfig.tagPrefix() + "." + LogConfig.className(this@InFeedAdManager)
                        Log.d(tag, Thread.currentThread().name + " Loaded infeed ad")
                    }
                    loading = false
                    // Blocks further loads until takeAdView is called.
                    ready = false
                    adView = layout
                    onAdLoaded()
                }

                override fun a(fiveAdInterface: FiveAdInterface) {}

                override fun c(fiveAdInterface: FiveAdInterface) {}

                override fun d(fiveAdInterface: FiveAdInterface) {}

                override fun e(fiveAdInterface: FiveAdInterface) {}

                override fun f(fiveAdInterface: FiveAdInterface) {}

                override fun g(fiveAdInterface: FiveAdInterface) {}

                override fun h(fiveAdInterface: FiveAdInterface) {}

                override fun i(fiveAdInterface: FiveAdInterface) {}

                override fun j(fiveAdInterface: FiveAdInterface) {}

                override fun k(fiveAdInterface: FiveAdInterface) {}

            })
            // Both fields are set before b() is called, so a call made in the meantime is
            // rejected.
            lastLoadTime = now
            loading = true
            layout.b()
        }
    }

    companion object {}
}
