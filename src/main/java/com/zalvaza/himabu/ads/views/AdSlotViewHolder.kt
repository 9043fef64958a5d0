/*
 * Binds a list slot that shows whichever ad the controller selects. A ready-made ad view is moved
 * into a frame, while a native ad is drawn into a UnifiedNativeAdView whose asset views are wired
 * once in onAttach. onAttach and onViewRecycled both hide every ad container and the remove
 * button, so a fresh or recycled slot starts blank. bind then shows only the container that
 * matches the selected holder type and asks the controller to load ads again. All view lookups go
 * through findView, which keeps a map from id to view for this holder.
 */
package com.zalvaza.himabu.ads.views

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.imageloader.drawable.RoundedBackgroundDrawable as RoundedBackground
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import jp.bralevio.android.ads.banner.AdDisplayController
import jp.bralevio.android.ads.banner.AdViewHolder
import jp.bralevio.android.ads.banner.NativeAdHolder
import jp.bralevio.android.utils.view.ItemBinding
import jp.bralevio.android.utils.view.ScalableImageTextView
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction

/**
 * View holder for the ad slot item.
 * Shows the ad selected by the ad item loader.
 */
class AdSlotViewHolder(private val adItemLoader: AdDisplayController,
                       private val removeAdEnabled : Boolean,
                       private val onRemoveAdClick: () -> Unit) : ItemBinding<AdSlotViewHolder.SlotItem>(R.layout.item_ad_slot) {

    /**
     * Created on first use by findView; a null entry is looked up again on the next call rather
     * than trusted.
     */
    private var viewCache: HashMap<Int, View?>? = null

    class SlotItem

    override fun onAttach() {
        findView<TextView>(ViewIdResources.buttonCallToAction).background = RoundedBackground(context.resources, R.color.button_bg_blue, cornerRadius = 5f)
        // Registering the asset views once here lets setNativeAd in showAdMobAd attach each later
        // ad to these same views.
        findView<UnifiedNativeAdView>(ViewIdResources.viewAdMobNativeAd).iconView = findView(ViewIdResources.imageAppIcon)
        findView<UnifiedNativeAdView>(ViewIdResources.viewAdMobNativeAd).headlineView = findView(ViewIdResources.textHeadline)
        findView<UnifiedNativeAdView>(ViewIdResources.viewAdMobNativeAd).mediaView = findView(ViewIdResources.viewMedia)
        findView<UnifiedNativeAdView>(ViewIdResources.viewAdMobNativeAd).bodyView = findView(ViewIdResources.textBody)
        findView<UnifiedNativeAdView>(ViewIdResources.viewAdMobNativeAd).callToActionView = findView(ViewIdResources.buttonCallToAction)
        findView<ScalableImageTextView>(ViewIdResources.buttonRemoveAd).setOnClickAction(onRemoveAdClick)
        // Both ad containers start hidden, so nothing shows until bind picks an ad.
        resetViews()
    }

    override fun onViewRecycled() {
        resetViews()
    }

    override fun bind(item: SlotItem) {

        // selectAd may return null or a holder of neither type; then neither branch below runs and
        // the containers keep the state they already had.
        val adViewHolder = adItemLoader.selectAd()

        when(adViewHolder){
            is AdViewHolder ->{
                showFiveAd(adViewHolder)
            }
            is NativeAdHolder->{
                showAdMobAd(adViewHolder)
            }
        }

        // The remove button needs both the flag and a selected ad; e.g. removeAdEnabled true with
        // a null selection still gives GONE.
        findView<ScalableImageTextView>(ViewIdResources.buttonRemoveAd).visibility = if (removeAdEnabled && adViewHolder != null) View.VISIBLE else View.GONE

        // Request for ads again
        adItemLoader.loadAds()
    }

    /**
     * Accepts only SlotItem instances.
     */
    override fun matches(item: Any) = item is SlotItem

    private fun resetViews(){
        // Detaching the previous ad view keeps a recycled slot from holding on to a stale ad.
        findView<FrameLayout>(ViewIdResources.layoutFiveAd).removeAllViews()
        findView<ImageView>(ViewIdResources.imageAppIcon).setImageDrawable(null)
        findView<FrameLayout>(ViewIdResources.layoutFiveAd).visibility = View.GONE
        findView<UnifiedNativeAdView>(ViewIdResources.viewAdMobNativeAd).visibility = View.GONE
        findView<ScalableImageTextView>(ViewIdResources.buttonRemoveAd).visibility = View.GONE
    }

    private fun showFiveAd(adHolder : AdViewHolder){
        // A view can have only one parent, so it is first removed from whatever container held it;
        // addView throws on a view that still has a parent.
        val view = adHolder.adView
        (view.parent as? ViewGroup)?.removeAllViews()
        findView<FrameLayout>(ViewIdResources.layoutFiveAd).addView(view)
        findView<FrameLayout>(ViewIdResources.layoutFiveAd).visibility = View.VISIBLE
    }

    private fun showAdMobAd(adHolder : NativeAdHolder){
        val nativeAd = adHolder.ad

        findView<ImageView>(ViewIdResources.imageAppIcon).apply {
            // A missing icon collapses the icon view instead of leaving an empty gap; e.g. a null
            // icon gives a null drawable and GONE.
            val drawable = nativeAd.icon?.drawable
            visibility = if(drawable ==null) View.GONE else View.VISIBLE
            setImageDrawable(drawable)
        }

        findView<TextView>(ViewIdResources.textHeadline).text = nativeAd.headline

        findView<TextView>(ViewIdResources.textBody).text = nativeAd.body

        findView<TextView>(ViewIdResources.buttonCallToAction).text = nativeAd.callToAction

        // The native ad is set after the text assets are filled, then its view is revealed.
        findView<UnifiedNativeAdView>(ViewIdResources.viewAdMobNativeAd).setNativeAd(nativeAd)
        findView<UnifiedNativeAdView>(ViewIdResources.viewAdMobNativeAd).visibility = View.VISIBLE
    }

    // Looks up a view in the container view and caches it by id
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findView(id: Int): T {
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        var view = cache[id]
        // Only a miss calls findViewById, and only when containerView is present; otherwise view
        // stays null.
        if (view == null) {
            val root = containerView
            if (root != null) {
                view = root.findViewById<View>(id)
                cache[id] = view
            }
        }
        // The cast is unchecked, so the type argument must match the view's real class; a mismatch
        // surfaces where the caller uses the result.
        return view as T
    }
}
