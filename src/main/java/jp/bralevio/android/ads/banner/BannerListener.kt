package jp.bralevio.android.ads.banner

import android.util.Log
import android.view.View
import app.qr.util.LogConfig
import com.elvovia.ad.FiveAdCustomLayout
import com.elvovia.ad.FiveAdInterface
import com.elvovia.ad.FiveAdListener
import io.reactivex.SingleEmitter

/**
 * Bridges FiveAdListener to a SingleEmitter. Only the two overrides with bodies signal the
 * emitter; every other callback is ignored.
 */
class BannerListener internal constructor(
    private val layout: FiveAdCustomLayout,
    private val subscriber: SingleEmitter<View>,
) : FiveAdListener {
    /**
     * Fails the Single with the error code in the message. It logs at level 1 or above.
     */
    override fun a(
        fiveAdInterface: FiveAdInterface,
        errorCode: FiveAdListener.ErrorCode,
    ) {
        if (LogConfig.logLevel() >= 1) {
            val tag = LogConfig.tagPrefix() + "." + LogConfig.className(BannerAdLoader)
            Log.e(tag, Thread.currentThread().name + " " + "Failed to load banner ad, error code: $errorCode")
        }
        subscriber.onError(Throwable("Failed to load banner ad, error code: $errorCode"))
    }

    /**
     * Emits the layout passed in at construction as the View, not the fiveAdInterface argument.
     */
    override fun b(fiveAdInterface: FiveAdInterface) {
        if (LogConfig.logLevel() >= 2) {
            val tag = LogConfig.tagPrefix() + "." + LogConfig.className(BannerAdLoader)
            Log.d(tag, Thread.currentThread().name + " Loaded banner ad")
        }
        subscriber.onSuccess(layout)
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
}
