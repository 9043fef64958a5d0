/*
 * Starts a banner ad load as a lazy Single: nothing is requested until a subscriber arrives, and
 * each subscription gets its own layout and request through BannerSubscriber.
 */
package jp.bralevio.android.ads.banner

import android.content.Context
import android.view.View
import io.reactivex.Single

object BannerAdLoader {
    fun loadBanner(
        context: Context,
        slotId: String,
        layoutType: Int,
    ): Single<View> {
        return Single.create(BannerSubscriber(context, slotId, layoutType))
    }
}
