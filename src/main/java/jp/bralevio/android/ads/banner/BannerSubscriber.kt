/*
 * Runs once for each subscription to the banner Single: it builds a fresh layout, attaches a
 * listener holding this emitter, and starts the load that later completes the Single.
 */
package jp.bralevio.android.ads.banner

import android.content.Context
import android.view.View
import com.elvovia.ad.FiveAdCustomLayout
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

internal class BannerSubscriber(
    private val context: Context,
    private val slotId: String,
    private val layoutType: Int,
) : SingleOnSubscribe<View> {
    override fun subscribe(subscriber: SingleEmitter<View>) {
        val layout = FiveAdCustomLayout(context, slotId, layoutType)
        // The listener is attached before loadAdAsync(), so a load or error callback cannot arrive
        // before there is a listener to forward it.
        layout.setListener(BannerListener(layout, subscriber))
        layout.loadAdAsync()
    }
}
