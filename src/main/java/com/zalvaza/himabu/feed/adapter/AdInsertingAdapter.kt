/*
 * Interleaves ad rows among a subclass's data rows, below an optional header, using a list of ad
 * positions counted after the header. Subclasses supply dataCount and getDataItem and call
 * updateAdPositions to place ads. getItem maps an adapter position back to a data index by
 * subtracting the ads at or before it. Item count, view types and holder creation all read that
 * same list, so changing it changes which rows exist. Ad rows get holders backed by
 * AdSlotViewHolder, bound with an empty slot item and told when they are recycled; one chosen ad
 * may use a card layout instead.
 */
package com.zalvaza.himabu.feed.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.ads.AdManager
import com.zalvaza.himabu.ads.views.AdSlotViewHolder
import com.zalvaza.himabu.base.BindableViewHolder
import com.zalvaza.himabu.base.ThemeModeController as DarkTheme
import com.zalvaza.himabu.navigation.Navigator
import jp.bralevio.android.ads.banner.AdDisplayController
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

abstract class AdInsertingAdapter<E>(
        private val adItemLoader: AdDisplayController,
        private val navigator: Navigator) : HeaderAdapter(), KoinComponent {

    companion object {
        /**
         * Both ad types differ from 0, which HeaderAdapter returns for ordinary rows, and from its
         * header type.
         */
        private const val VIEW_TYPE_AD = 123
        private const val VIEW_TYPE_AD_CARD = 456
    }

    private val config: HimabuConfig by inject()

    private val prefs: AppPreferences by inject()

    /**
     * Resolved lazily through Koin on first access, which happens when isAdsAvailable is called.
     */
    private val adsManager by inject<AdManager>()

    private val darkTheme: DarkTheme by inject()

    /**
     * Ad positions after the header, in the order updateAdPositions appends them, which is
     * ascending, e.g. [1, 17, 34].
     */
    private val items = mutableListOf<Int>()

    /**
     * With the default of 1, the first ad comes right after the first data item once dataCount
     * reaches 1.
     */
    private var adFrequency: Int = 1

    private val minAdGap = 15

    /**
     * Index into the list of ad positions, not a row position.
     */
    private val firstAdIndex = 1

    open val isEnabled: Boolean = false

    abstract val dataCount: Int

    abstract fun getDataItem(position: Int): E?

    private fun countAdsUpTo(position: Int): Int {
        var count = 0
        items.forEach {
            if (position >= it) count++
        }
        return count
    }

    /**
     * Ads at or before the position are subtracted: with ads [1, 17], position 20 gives data index
     * 18.
     */
    private fun toDataPosition(position: Int): Int =
            position - countAdsUpTo(position)

    protected open fun getItem(position: Int): E? = getDataItem(toDataPosition(position - headerCount))

    /**
     * Turns a data index into a row position by adding the ads at or before it: with ads [1],
     * addAdPosition(16) stores 17.
     */
    protected fun addAdPosition(position: Int) {
        items.add(position + countAdsUpTo(position))
    }

    open fun getMinAdGap(): Int = minAdGap

    override fun getItemCount(): Int = dataCount + items.size + headerCount

    override fun getItemViewType(position: Int): Int {
        val type = super.getItemViewType(position)
        // A non-zero type from HeaderAdapter means this is the header row.
        if (type != 0) return type
        val pos = position - headerCount
        return if (isAdPosition(pos)) {
            // Only the ad at index getFirstAdIndex() in items, the second ad by default, becomes a
            // card, and only when getAdCardLayout() is non-zero.
            if (hasAdSlots() && items.size > getFirstAdIndex() && items[getFirstAdIndex()] == pos) VIEW_TYPE_AD_CARD else VIEW_TYPE_AD
        } else {
            0
        }
    }

    protected open fun getFirstAdIndex(): Int = firstAdIndex

    protected fun hasAdSlots(): Boolean = getAdCardLayout() != 0

    protected fun isAdsAvailable(): Boolean = adsManager.isAdsEnabled

    open fun getAdFrequency(): Int = adFrequency

    /**
     * Returns null when no ad has been placed yet; updateAdPositions uses this to decide whether
     * to place the first ad.
     */
    protected fun getLastAdPosition(): Int? {
        if (items.size > 0) {
            return items[items.size - 1]
        }
        return null
    }

    protected fun clearAdPositions() {
        items.clear()
    }

    /**
     * Placement only adds to what is there: the scan starts at the last stored ad, so existing ads
     * stay and later calls only append. clearAdPositions starts over.
     */
    protected open fun updateAdPositions() {
        if (!isAdsAvailable()) return
        if (getLastAdPosition() == null && dataCount >= getAdFrequency()) {
            addAdPosition(getAdFrequency())
        }
        var adPos = getLastAdPosition()
        adPos?.let { it ->
            for (i in it until dataCount) {
                // A new ad after index i is considered only when getDataItem(i + 1) returns
                // non-null.
                val item = getDataItem(i + 1)
                if (item != null) {
                    val lastAdPos = getLastAdPosition()
                    // With frequency 1, 40 non-null items and ads [1]: i=16 gives 16-1=15, so 17
                    // is stored; i=32 gives 32-17=15, so 34 is stored.
                    if (lastAdPos != null && i - lastAdPos >= getMinAdGap()) {
                        addAdPosition(i)
                    }
                }
            }
        }
    }

    /**
     * Only ad slots are bound here, each with a new empty SlotItem.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? AdSlotHolder)?.adSlotBinding?.bind(AdSlotViewHolder.SlotItem())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // The slot is built with the loader, the isEnabled flag and navigator.openVip as a
            // callback, then attached to parent before it is wrapped.
            VIEW_TYPE_AD -> AdSlotHolder(AdSlotViewHolder(adItemLoader, isEnabled, navigator::openVip).also {
                it.attach(parent)
            })
            // The card uses getAdCardLayout(), and its bindItem does nothing.
            VIEW_TYPE_AD_CARD -> AdCardViewHolder(parent, getAdCardLayout())
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }

    protected open fun getAdCardLayout(): Int = 0

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is AdSlotHolder) {
            holder.adSlotBinding.onViewRecycled()
        }
    }

    /**
     * A linear scan, like countAdsUpTo; both run for every row.
     */
    private fun isAdPosition(position: Int) =
            items.contains(position)

    private class AdSlotHolder(val adSlotBinding: AdSlotViewHolder) : RecyclerView.ViewHolder(adSlotBinding.containerView)

    class AdCardViewHolder(parent: ViewGroup, layoutId: Int) : BindableViewHolder<Any>(layoutId, parent) {

        override fun bindItem(item: Any) {

        }
    }
}
