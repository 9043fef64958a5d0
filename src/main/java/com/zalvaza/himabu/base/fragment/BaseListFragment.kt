/*
 * Abstract list screen that shows a subclass-supplied RecyclerView adapter inside a
 * pull-to-refresh layout, with empty-state views in the same layout. Every load goes through
 * fetch, which clears the paging key for page 0 and hands off to the subclass's loadPage. Pull
 * gestures, onResume and scrolling to the end of the list all trigger fetch. finishLoading, or
 * invoke as a VoidCallback, ends a load by stopping the spinner and running the pending callback
 * once. Adapter data changes switch between the empty state and the content state.
 */
package com.zalvaza.himabu.base.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding3.recyclerview.dataChanges
import com.jakewharton.rxbinding3.swiperefreshlayout.refreshes
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ads.AdsConfig
import com.zalvaza.himabu.base.VoidCallback
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.feed.adapter.HeaderAdapter
import com.zalvaza.himabu.common.custom.EndlessRecyclerOnScrollListener
import com.zalvaza.himabu.util.SoundPlayer
import jp.bralevio.android.ads.banner.AdDisplayController as AdItemLoader
import jp.bralevio.android.ads.banner.InFeedAdManager
import jp.bralevio.android.utils.view.BindingAdapter
import jp.bralevio.android.utils.view.GridSpacingDecoration
import jp.bralevio.android.utils.view.color
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.color as getColor
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.lazyNone
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction
import kotlinx.android.synthetic.main.fragment_list.*
import app.imageloader.drawable.RoundedBackgroundDrawable as BackgroundDrawable
import app.qr.util.LogConfig as Logger
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

abstract class BaseListFragment : BaseFragment(), VoidCallback {

    private val effectSoundsManager: SoundPlayer by inject()

    /**
     * Cleared whenever page 0 is fetched, so subclasses that store a paging cursor here start
     * again from the beginning on refresh.
     */
    protected var lastPageKey: Long? = null
    /**
     * Set on the first fetch that has a view and never reset; onResume reads it to load once when
     * alwaysRefreshOnResume is false.
     */
    protected var hasLoaded = false
        private set

    // Runs once when the current load has finished.
    private var pendingCallback: (() -> Unit)? = null

    protected open val emptyTitle: String = ""

    protected open val emptyMessage: String = ""

    /**
     * Zero means the empty state shows no icon.
     */
    @DrawableRes
    protected open val emptyIconRes: Int = 0

    /**
     * Read only in onViewCreated, so setSwipeEnabled takes effect only if called before the view
     * is created.
     */
    private var swipeEnabled = true

    protected open val alwaysRefreshOnResume = true

    protected open val itemDecorations: List<RecyclerView.ItemDecoration> = listOf(
            GridSpacingDecoration(R.color.divider, 1f)
    )

    /**
     * Built lazily because it needs layoutManager; each page it reports for loading more is passed
     * straight to fetch.
     */
    private val scrollEndListener: EndlessRecyclerOnScrollListener by lazyNone {
        object : EndlessRecyclerOnScrollListener(layoutManager) {
            override fun onLoadMore(page: Int) {
                fetch(page)
            }
        }
    }

    protected open val layoutManager: RecyclerView.LayoutManager by lazyNone {
        LinearLayoutManager(activity)
    }

    protected abstract val adapter: RecyclerView.Adapter<*>

    @DrawableRes
    protected open val backgroundRes = R.color.bg

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    /**
     * The adapter property outlives the view, so detaching it unregisters the destroyed
     * RecyclerView from the adapter.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        imageEmpty.setImageDrawable(null)
        recycleView.adapter = null
    }

    override fun onPause() {
        super.onPause()
        // Added in onResume and removed here, so load-more only fires while resumed and is never
        // registered twice.
        recycleView.removeOnScrollListener(scrollEndListener)
    }

    override fun onResume() {
        super.onResume()
        recycleView.addOnScrollListener(scrollEndListener)
        // Skips the refresh until the adapter is attached; refreshes from here play no sound.
        if (recycleView.adapter != null) {
            if (alwaysRefreshOnResume || !hasLoaded) {
                refreshData(false)
            }
        }
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showContent()

        if (backgroundRes != 0) {
            rootView.setBackgroundResource(backgroundRes)
            recycleView.setBackgroundResource(backgroundRes)
        }

        refreshLayout.isEnabled = swipeEnabled

        // The negative start offset makes the spinner slide down from above the top edge.
        refreshLayout.setProgressViewOffset(false, -dpToPx(50f), dpToPx(30f))
        refreshLayout.setColorSchemeColors(color(R.color.primary))

        recycleView.layoutManager = layoutManager
        recycleView.setHasFixedSize(true)
        recycleView.setMotionEventSplittingEnabled(false)
        itemDecorations.forEach { recycleView.addItemDecoration(it) }
        recycleView.adapter = adapter
        if (recycleView.adapter == null) {
            showEmptyState()
        }

        // A pull gesture refreshes with the sound; stream errors are swallowed.
        refreshLayout.refreshes().subscribe(
            { refreshData(true) },
            {}
        )

        // skipInitialValue stops the value emitted on subscribe from changing the state; with one
        // header and one item, 2 <= 1 is false, so content shows.
        val headerAdapter = recycleView.adapter as? HeaderAdapter?
        headerAdapter?.dataChanges()?.skipInitialValue()?.map { it.itemCount <= it.headerCount }?.subscribe(
            { if (it) showEmptyState() else showContent() },
            {}
        )

        val draggableAdapter = recycleView.adapter as? BindingAdapter?
        draggableAdapter?.dataChanges()?.skipInitialValue()?.map { it.itemCount == 0 }?.subscribe({
            if (it) showEmptyState() else showContent()
        }, {}
        )
    }

    open fun scrollToTop() {
        if (view == null) {
            return
        }
        recycleView.scrollToPosition(0)
    }

    /**
     * Resetting the scroll listener restarts page counting, and overwriting pendingCallback drops
     * any sound still pending from an unfinished pull refresh.
     */
    fun refreshData(playSound: Boolean) {
        scrollEndListener.resetState()
        pendingCallback = if (playSound) (::playFetchSound) else null
        fetch()
    }

    fun fetch(page: Int = 0) {
        // Debug logging, only at logger level 2 or higher.
        if (Logger.level >= 2) {
            val tag = Logger.tag + "." + Logger.tagFor(this)
            val threadName = Thread.currentThread().name
            val message = "fetch page=$page"
            Log.d(tag, "$threadName $message")
        }
        // A fetch without a view does nothing and does not mark the list as loaded.
        if (view == null) {
            return
        }
        if (page == 0) {
            lastPageKey = null
        }
        hasLoaded = true
        loadPage(page)
    }

    protected abstract fun loadPage(page: Int)

    override fun invoke() {
        // With no view, the callback stays pending until a later call that has a view.
        if (view == null) {
            return
        }
        refreshLayout.isRefreshing = false
        pendingCallback?.invoke()
        // Cleared after running, so each refresh's callback runs at most once.
        pendingCallback = null
    }

    protected fun finishLoading() = invoke()

    open fun showContent() {
        if (view == null) {
            return
        }
        setEmptyViewsVisible(false)
        if (backgroundRes != 0) {
            recycleView.setBackgroundResource(backgroundRes)
        }
    }

    open fun showEmptyState() {
        if (view == null) {
            return
        }
        textEmptyTitle.text = emptyTitle
        textEmptyMessage.text = emptyMessage
        imageEmpty.setImageDrawable(
            if (emptyIconRes == 0) {
                null
            } else {
                requireContext().getTintedDrawable(emptyIconRes)
            }
        )
        setEmptyViewsVisible(true)
        // Transparent so the root view's background shows behind the empty views.
        recycleView.setBackgroundResource(android.R.color.transparent)
    }

    protected fun setEmptyViewsVisible(visible: Boolean) {
        // Always hidden here, even when the empty views are shown, so showEmptyAction must run
        // after any call that changes empty visibility.
        buttonEmptyAction.visibility = View.GONE
        listOf(imageEmpty, textEmptyTitle, textEmptyMessage).forEach {
            it.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    /**
     * The in-feed manager is created only when AdsConfig enables it, with the activity as a
     * parameter, and the host activity must be a BaseActivity or the cast throws. The showing
     * percent is read through a lambda, so each read sees the current preference.
     */
    protected val adItemLoader: AdItemLoader by lazyNone {
        val inFeedAdManager: InFeedAdManager? =
                if (get<AdsConfig>().isFiveAdEnable) get { parametersOf(requireActivity()) } else null
        AdItemLoader(
                (requireActivity() as BaseActivity).adMobNativeAdLoader,
                inFeedAdManager,
                { prefs.fiveAdShowingPercent },
                ::onFirstAdLoaded
        )
    }

    private fun onFirstAdLoaded() {
        if (view == null) {
            return
        }
        // A full rebind lets rows that were bound before any ad was available pick up the first
        // loaded ad.
        adapter.notifyDataSetChanged()
    }

    protected fun setSwipeEnabled(enabled: Boolean) {
        swipeEnabled = enabled
    }

    protected fun showEmptyAction(@StringRes text: Int, @DrawableRes background: Int, @ColorRes textColor: Int, onClick: () -> Unit) {
        buttonEmptyAction.apply {
            visibility = View.VISIBLE
            setTextColor(this.getColor(textColor))
            setText(text)
            setBackground(BackgroundDrawable(resources, background))
            // Clicks are throttled by the imported onThrottledClick helper.
            setOnClickAction(onClick)
        }
    }

    private fun playFetchSound() {
        effectSoundsManager.play(SoundPlayer.SoundEffect.Refresh)
    }
}
