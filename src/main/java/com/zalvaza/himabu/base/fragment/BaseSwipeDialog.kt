/*
 * Hosts a full-screen dialog that pages through the items of a subclass-supplied BindingAdapter in
 * a ViewPager2, with prev/next buttons that step one page at a time. Every pager access looks the
 * ViewPager2 up again from the inflated dialog_pager layout, so these methods need a created view.
 * Page changes go through setCurrentItem, which ignores indexes outside the adapter's range.
 * Subclasses can merge native ads into the list while staying on the same item, or remove an item
 * and have the dialog close when the last one is gone.
 */
package com.zalvaza.himabu.base.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.viewpager2.widget.ViewPager2
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.ads.AdManager
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.common.custom.DepthPageTransformer
import jp.bralevio.android.utils.view.BindingAdapter
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction
import org.koin.android.ext.android.inject

abstract class BaseSwipeDialog : BaseFragment() {

    /**
     * Asked only whether ads are enabled before the list is rebuilt with ads.
     */
    private val adsManager: AdManager by inject()

    protected abstract val pagerAdapter: BindingAdapter

    /**
     * On the first page the index becomes -1, which setCurrentItem drops, so the pager stays put.
     */
    private fun showPrevItem() {
        val viewPager = requireView().findViewById<ViewPager2>(ViewIdResources.viewPager)
        val index = viewPager.currentItem - 1
        setCurrentItem(index, true)
    }

    /**
     * On the last page the index equals itemCount and is dropped by setCurrentItem's bounds check.
     */
    private fun showNextItem() {
        val viewPager = requireView().findViewById<ViewPager2>(ViewIdResources.viewPager)
        val index = (viewPager.currentItem + 1)
        setCurrentItem(index, true)
    }

    /**
     * Null when the adapter has no items or the pager index lies past the list.
     */
    private val currentItemObject: Any?
        get() {
            val items = pagerAdapter.items
            val viewPager = requireView().findViewById<ViewPager2>(ViewIdResources.viewPager)
            return items.getOrNull(viewPager.currentItem)
        }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The base class's view is discarded; this dialog's own layout is what gets returned.
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.dialog_pager, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Sizes the window to fill the screen both ways each time the fragment starts.
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    }

    override fun onViewCreated(@androidx.annotation.NonNull view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog?.window?.setBackgroundDrawableResource(com.bralevio.webrtclib.R.color.transparent)

        val viewPager = requireView().findViewById<ViewPager2>(ViewIdResources.viewPager)
        viewPager.setPageTransformer(DepthPageTransformer(viewPager))
        // Keeps three pages bound on each side of the current one.
        viewPager.offscreenPageLimit = 3
        viewPager.adapter = pagerAdapter

        requireView().findViewById<View>(ViewIdResources.buttonPrev).setOnClickAction { showPrevItem() }
        requireView().findViewById<View>(ViewIdResources.buttonNext).setOnClickAction { showNextItem() }
    }

    /**
     * Example: items [A, B, C] shown on B with ads [X] become [A, X, B, C], and the pager moves to
     * index 2 so B stays on screen. The host activity must be a BaseActivity or the cast throws.
     */
    protected fun refreshItemsWithAds() {
        if (adsManager.isAdsEnabled) {
            val nativeAdLoader = (requireActivity() as BaseActivity).adMobNativeAdLoader
            // Read before the items are replaced, since afterwards the same index can point at an
            // ad.
            val currentItem = currentItemObject

            val interleavedList = interleaveAds(
                    items = pagerAdapter.items,
                    ads = nativeAdLoader.getAds()
            )

            pagerAdapter.items = interleavedList

            // Keep the pager on the item that was shown before the ads were inserted
            currentItem?.let { previousItem ->
                val adIndex = interleavedList.indexOfFirst {
                    it == previousItem
                }
                // Matching is by equality; if nothing matches, -1 is passed and setCurrentItem
                // ignores it.
                setCurrentItem(adIndex)
            }
        }
    }

    // The ad at index i, if any, is placed right after the item at index i
    private fun interleaveAds(items: List<Any>, ads: List<Any>): List<Any> {
        val interleavedItems = mutableListOf<Any>()
        items.forEachIndexed { index, item ->
            interleavedItems.add(item)
            // Ads beyond the item count are dropped; with no ads the result has the same items as
            // the input.
            ads.getOrNull(index)?.let { interleavedItems.add(it) }
        }
        return interleavedItems
    }

    protected fun removeItem(itemObject: Any) {
        // Only the first element equal to itemObject is taken out; an absent item leaves the list
        // as it was.
        val items = (pagerAdapter.items - itemObject)
        if (items.isEmpty()) {
            dismiss()
            return
        }
        pagerAdapter.items = (items)
    }

    protected fun setCurrentItem(index: Int, smoothMode: Boolean = false) {
        val itemCount = pagerAdapter.itemCount
        // Example: with 4 items, indexes 0 to 3 move the pager while -1 or 4 do nothing.
        if (index >= 0 && itemCount > index) {
            val viewPager = requireView().findViewById<ViewPager2>(ViewIdResources.viewPager)
            viewPager.setCurrentItem(index, smoothMode)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
