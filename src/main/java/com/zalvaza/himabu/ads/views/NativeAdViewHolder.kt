/*
 * Binds a native ad into a swipe-dialog layout. onAttach wires the background and menu click
 * handlers, rounds the call-to-action background and registers the asset views with the
 * UnifiedNativeAdView. bind then fills those views from the holder's ad. Nothing is reset between
 * binds, so each bind overwrites the icon, headline, body and button text. Lookups go through a
 * per-holder cache of views keyed by id.
 */
package com.zalvaza.himabu.ads.views

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.imageloader.drawable.RoundedBackgroundDrawable as RoundedBackground
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import jp.bralevio.android.ads.banner.NativeAdHolder
import jp.bralevio.android.utils.view.ItemBinding
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction

class NativeAdViewHolder(private val onBackgroundClick: () -> Unit,
                         private val onPopupClick: () -> Unit) : ItemBinding<NativeAdHolder>(R.layout.item_admob_native_ad_swipe_dialog){

    /**
     * Filled lazily by findView and kept for the life of this holder.
     */
    private var viewCache: HashMap<Int, View?>? = null

    override fun onAttach() {
        // Both click actions are supplied by whoever creates this holder and are attached through
        // the throttled click helper.
        findView<FrameLayout>(ViewIdResources.layoutBackground).setOnClickAction(onBackgroundClick)
        findView<ImageView>(ViewIdResources.buttonMenu).setOnClickAction(onPopupClick)
        findView<TextView>(ViewIdResources.buttonCallToAction).background = RoundedBackground(context.resources, R.color.button_bg_blue, cornerRadius = 5f)
        // Registering the asset views here lets setNativeAd in bind attach each ad to them.
        findView<UnifiedNativeAdView>(ViewIdResources.viewAd).iconView = findView(ViewIdResources.imageAppIcon)
        findView<UnifiedNativeAdView>(ViewIdResources.viewAd).headlineView = findView(ViewIdResources.textHeadline)
        findView<UnifiedNativeAdView>(ViewIdResources.viewAd).mediaView = findView(ViewIdResources.viewMedia)
        findView<UnifiedNativeAdView>(ViewIdResources.viewAd).bodyView = findView(ViewIdResources.textBody)
        findView<UnifiedNativeAdView>(ViewIdResources.viewAd).callToActionView = findView(ViewIdResources.buttonCallToAction)
    }

    override fun bind(item: NativeAdHolder) {
        val nativeAd = item.ad

        findView<ImageView>(ViewIdResources.imageAppIcon).apply {
            val drawable = nativeAd.icon?.drawable
            // An ad without an icon hides the icon view; e.g. a null icon gives a null drawable
            // and GONE.
            visibility = if(drawable ==null) View.GONE else View.VISIBLE
            setImageDrawable(drawable)
        }

        findView<TextView>(ViewIdResources.textHeadline).text = nativeAd.headline

        findView<TextView>(ViewIdResources.textBody).text = nativeAd.body

        findView<TextView>(ViewIdResources.buttonCallToAction).text = nativeAd.callToAction

        // Called last, after the text assets are set.
        findView<UnifiedNativeAdView>(ViewIdResources.viewAd).setNativeAd(nativeAd)

    }

    /**
     * Accepts only NativeAdHolder items.
     */
    override fun matches(item: Any) = item is NativeAdHolder

    // Looks up a view in the container view and caches it by id
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findView(id: Int): T {
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        var view = cache[id]
        // A cached null counts as a miss and is looked up again when containerView exists.
        if (view == null) {
            val root = containerView
            if (root != null) {
                view = root.findViewById<View>(id)
                cache[id] = view
            }
        }
        // The cast is unchecked, so the type argument must match the view's real class.
        return view as T
    }
}
