/*
 * Forwards the lifecycle events of one branding ad layout to a BrandingAdCallback supplied by
 * BrandingAdLoader, and logs each forwarded event first. Unlike the banner listener, it keeps
 * reporting after the load, so the callback also hears about close, replay and view-through, not
 * just the load result.
 */
package jp.bralevio.android.ads.banner

import android.util.Log
import app.qr.util.LogConfig
import com.elvovia.ad.FiveAdCustomLayout
import com.elvovia.ad.FiveAdInterface
import com.elvovia.ad.FiveAdListener
import jp.bralevio.android.ads.banner.BrandingAdLoader.BrandingAdCallback

/**
 * Routes these FiveAdListener overrides to the callback: onFiveAdError to onError, onFiveAdLoad to
 * onLoaded, onFiveAdReplay to onReplay, onFiveAdClose to onClose and onFiveAdViewThrough to
 * onFinish. The rest are ignored.
 */
class BrandingAdListener internal constructor(
    private val callback: BrandingAdCallback,
    private val layout: FiveAdCustomLayout,
) : FiveAdListener {
    override fun onFiveAdError(
        fiveAdInterface: FiveAdInterface,
        errorCode: FiveAdListener.ErrorCode,
    ) {
        // Error logging needs LogConfig.level 1 or more, while every other forwarded event logs
        // only at 2 or more.
        if (LogConfig.level >= 1) {
            val tag = LogConfig.tag + "." + LogConfig.tagFor(BrandingAdLoader)
            Log.e(tag, Thread.currentThread().name + " " + "Can not load branding ad, error code: $errorCode")
        }
        // The error code is dropped here because onError takes no arguments, so callers learn only
        // that loading failed.
        callback.onError()
    }

    override fun onFiveAdLoad(fiveAdInterface: FiveAdInterface) {
        if (LogConfig.level >= 2) {
            val tag = LogConfig.tag + "." + LogConfig.tagFor(BrandingAdLoader)
            Log.d(tag, Thread.currentThread().name + " Loaded branding ad")
        }
        // The view handed to onLoaded is the layout from the constructor, the same object
        // BrandingAdLoader created and registered this listener on.
        callback.onLoaded(layout)
    }

    /**
     * Replay is a separate callback from the error one above, and calls onReplay.
     */
    override fun onFiveAdReplay(fiveAdInterface: FiveAdInterface) {
        if (LogConfig.level >= 2) {
            val tag = LogConfig.tag + "." + LogConfig.tagFor(BrandingAdLoader)
            Log.d(tag, Thread.currentThread().name + " On branding ad replay")
        }
        callback.onReplay()
    }

    override fun onFiveAdClick(fiveAdInterface: FiveAdInterface) {}

    override fun onFiveAdStart(fiveAdInterface: FiveAdInterface) {}

    override fun onFiveAdClose(fiveAdInterface: FiveAdInterface) {
        if (LogConfig.level >= 2) {
            val tag = LogConfig.tag + "." + LogConfig.tagFor(BrandingAdLoader)
            Log.d(tag, Thread.currentThread().name + " On branding ad close")
        }
        callback.onClose()
    }

    override fun onFiveAdPause(fiveAdInterface: FiveAdInterface) {}

    override fun onFiveAdResume(fiveAdInterface: FiveAdInterface) {}

    override fun onFiveAdImpressionImage(fiveAdInterface: FiveAdInterface) {}

    override fun onFiveAdStall(fiveAdInterface: FiveAdInterface) {}

    override fun onFiveAdRecover(fiveAdInterface: FiveAdInterface) {}

    override fun onFiveAdViewThrough(fiveAdInterface: FiveAdInterface) {
        if (LogConfig.level >= 2) {
            val tag = LogConfig.tag + "." + LogConfig.tagFor(BrandingAdLoader)
            Log.d(tag, Thread.currentThread().name + " On branding ad finish")
        }
        // onFinish is tied to the view-through event rather than to close, so the callback
        // receives the two as separate calls.
        callback.onFinish()
    }
}
