package jp.bralevio.android.ads.banner

import android.util.Log
import app.qr.util.LogConfig
import com.elvovia.ad.FiveAdCustomLayout
import com.elvovia.ad.FiveAdInterface
import com.elvovia.ad.FiveAdListener
import jp.bralevio.android.ads.banner.BrandingAdLoader.BrandingAdCallback

/**
 * Routes these FiveAdListener overrides to the callback: a with an error code to onError, b to
 * onLoaded, a to onReplay, e to onClose and k to onFinish. The rest are ignored.
 */
class BrandingAdListener internal constructor(
    private val callback: BrandingAdCallback,
    private val layout: FiveAdCustomLayout,
) : FiveAdListener {
    override fun a(
        fiveAdInterface: FiveAdInterface,
        errorCode: FiveAdListener.ErrorCode,
    ) {
        if (LogConfig.logLevel() >= 1) {
            val tag = LogConfig.tagPrefix() + "." + LogConfig.className(BrandingAdLoader)
            Log.e(tag, Thread.currentThread().name + " " + "Can not load branding ad, error code: $errorCode")
        }
        callback.onError()
    }

    /**
     * Passes the layout given at construction to onLoaded, so the caller shows that same view.
     */
    override fun b(fiveAdInterface: FiveAdInterface) {
        if (LogConfig.logLevel() >= 2) {
            val tag = LogConfig.tagPrefix() + "." + LogConfig.className(BrandingAdLoader)
            Log.d(tag, Thread.currentThread().name + " Loaded branding ad")
        }
        callback.onLoaded(layout)
    }

    /**
     * This one-argument a is a separate override from the error one above, and calls onReplay.
     */
    override fun a(fiveAdInterface: FiveAdInterface) {
        if (LogConfig.logLevel() >= 2) {
            val tag = LogConfig.tagPrefix() + "." + LogConfig.className(BrandingAdLoader)
            Log.d(tag, Thread.currentThread().name + " On branding ad replay")
        }
        callback.onReplay()
    }

    override fun c(fiveAdInterface: FiveAdInterface) {}

    override fun d(fiveAdInterface: FiveAdInterface) {}

    override fun e(fiveAdInterface: FiveAdInterface) {
        if (LogConfig.logLevel() >= 2) {
            val tag = LogConfig.tagPrefix() + "." + LogConfig.className(BrandingAdLoader)
            Log.d(tag, Thread.currentThread().name + " On branding ad close")
        }
        callback.onClose()
    }

    override fun f(fiveAdInterface: FiveAdInterface) {}

    override fun g(fiveAdInterface: FiveAdInterface) {}

    override fun h(fiveAdInterface: FiveAdInterface) {}

    override fun i(fiveAdInterface: FiveAdInterface) {}

    override fun j(fiveAdInterface: FiveAdInterface) {}

    /**
     * Calls onFinish, which is separate from onClose.
     */
    override fun k(fiveAdInterface: FiveAdInterface) {
        if (LogConfig.logLevel() >= 2) {
            val tag = LogConfig.tagPrefix() + "." + LogConfig.className(BrandingAdLoader)
            Log.d(tag, Thread.currentThread().name + " On branding ad finish")
        }
        callback.onFinish()
    }
}
