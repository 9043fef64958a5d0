/*
 * Bridges one ad layout's listener callbacks to an RxJava SingleEmitter, so a load ends the Single
 * with the layout view or with an error. Only the load and error callbacks act; all the others are
 * empty, so clicks, playback and impressions are not reported downstream.
 */
package jp.bralevio.android.ads.banner

import android.util.Log
import android.view.View
import app.qr.util.LogConfig
import com.elvovia.ad.FiveAdCustomLayout
import com.elvovia.ad.FiveAdInterface
import com.elvovia.ad.FiveAdListener
import io.reactivex.SingleEmitter

class BannerListener internal constructor(
    private val layout: FiveAdCustomLayout,
    private val subscriber: SingleEmitter<View>,
) : FiveAdListener {
    override fun onFiveAdError(
        fiveAdInterface: FiveAdInterface,
        errorCode: FiveAdListener.ErrorCode,
    ) {
        // Errors are logged when LogConfig.level is 1 or more, while the success message below
        // needs 2 or more, so level 1 shows failures only.
        if (LogConfig.level >= 1) {
            val tag = LogConfig.tag + "." + LogConfig.tagFor(BannerAdLoader)
            Log.e(tag, Thread.currentThread().name + " " + "Failed to load banner ad, error code: $errorCode")
        }
        // The error code survives only as text in the Throwable's message, so subscribers cannot
        // branch on it without parsing the string.
        subscriber.onError(Throwable("Failed to load banner ad, error code: $errorCode"))
    }

    override fun onFiveAdLoad(fiveAdInterface: FiveAdInterface) {
        if (LogConfig.level >= 2) {
            val tag = LogConfig.tag + "." + LogConfig.tagFor(BannerAdLoader)
            Log.d(tag, Thread.currentThread().name + " Loaded banner ad")
        }
        // The emitted view is the layout given to the constructor, not the FiveAdInterface
        // argument, so subscribers receive the same object that BannerSubscriber created.
        subscriber.onSuccess(layout)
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
}
