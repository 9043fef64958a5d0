/*
 * Starts a branding ad load at once and reports results through a callback interface instead of a
 * stream; BrandingAdListener maps the layout's events onto that callback.
 */
package jp.bralevio.android.ads.banner

import android.content.Context
import android.view.View
import com.elvovia.ad.FiveAdCustomLayout

object BrandingAdLoader {
    fun loadBrandingAd(context: Context, slotId: String, layoutType: Int, callback: BrandingAdCallback) {
        val layout = FiveAdCustomLayout(context, slotId, layoutType)
        layout.setListener(BrandingAdListener(callback, layout))
        layout.loadAdAsync()
    }

    interface BrandingAdCallback {
        fun onError()
        fun onLoaded(view: View)
        fun onClose()
        fun onReplay()
        fun onFinish()
    }
}
