package com.zalvaza.himabu.util

import com.zalvaza.himabu.ads.AdManager
import com.zalvaza.himabu.ads.views.AdSlotViewHolder

/**
 * Items before the first ad slot.
 */
private const val FIRST_AD_POSITION = 3

/**
 * Items between two ad slots.
 */
private const val AD_INTERVAL = 10

/**
 * This list with ad slots (AdSlotViewHolder.SlotItem) mixed in while ads are enabled: the first
 * after the third item, then one after every ten more. For example 25 items give slots after
 * items 3, 13 and 23. Without ads, or with too few items, the list comes back unchanged.
 */
fun List<Any>.withAds(adManager: AdManager): List<Any> {
    if (!adManager.isAdsEnabled || size < FIRST_AD_POSITION) return this
    val result = ArrayList<Any>(size + size / AD_INTERVAL + 1)
    forEachIndexed { index, item ->
        result.add(item)
        val count = index + 1
        if (count >= FIRST_AD_POSITION && (count - FIRST_AD_POSITION) % AD_INTERVAL == 0) {
            result.add(AdSlotViewHolder.SlotItem())
        }
    }
    return result
}
