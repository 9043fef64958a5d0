/*
 * Shows a two-column grid of images found for a keyword and lets the user pick one. The keyword
 * arrives through the fragment arguments that the factory sets. loadPage, driven by the list base
 * class, queries the photo search API one page at a time and feeds image URLs into the binding
 * adapter. The adapter's holders load each image and report clicks. A click asks the user to
 * confirm before the string is handed to the hosting activity.
 */
package com.zalvaza.himabu.imagesearch

import android.graphics.Rect
import com.zalvaza.himabu.api.interceptor.OutsideHostInterceptor
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.api.ExternalApi
import com.zalvaza.himabu.base.fragment.BaseListFragment
import com.zalvaza.himabu.util.loadImageFromUrl
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.BindingAdapter
import jp.bralevio.android.utils.view.ItemBinding
import jp.bralevio.android.utils.view.RxAlertDialog
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.lazyNone
import kotlinx.android.synthetic.main.item_image_search.*
import org.koin.android.ext.android.inject

/**
 * 画像検索画面
 */
class ImageSearchFragment : BaseListFragment() {
    companion object Factory {

        /**
         * Keeps the keyword in the arguments bundle rather than in a field, so the lazy keyword
         * property can still read it after the fragment is recreated.
         */
        fun newInstance(keyword: String): ImageSearchFragment {
            val fragment = ImageSearchFragment()
            val bundle = Bundle().apply {
                putString(KEY_SEARCH_KEYWORD, keyword)
            }
            fragment.arguments = bundle
            return fragment
        }

        private const val KEY_SEARCH_KEYWORD = "search_keyword"
    }

    override val alwaysRefreshOnResume: Boolean
        get() = lastPage

    private val externalApi: ExternalApi by inject()

    /**
     * If the arguments or the key are missing, this is an empty string, and onViewCreated treats
     * that as no search.
     */
    private val keyword: String by lazyNone {
        arguments?.getString(KEY_SEARCH_KEYWORD).orEmpty()
    }

    private var lastPage = false

    override val emptyIconRes: Int
        get() = R.drawable.img_empty_post

    override val adapter: BindingAdapter = BindingAdapter {
        ImageItemHolder(this::onItemClick)
    }

    /**
     * Staggered layout lets images of different heights fill two columns without aligning rows.
     */
    override val layoutManager: StaggeredGridLayoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)

    /**
     * Each cell gets 0.5dp on both sides, so two neighbouring columns end up 1dp apart, the same
     * as the 1dp gap below each cell.
     */
    override val itemDecorations: List<RecyclerView.ItemDecoration> = listOf(object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.left = dpToPx(0.5f)
            outRect.right = dpToPx(0.5f)
            outRect.bottom = dpToPx(1f)
        }
    })

    /**
     * The base class counts pages from 0 while the API counts from 1, so page 0 requests API page
     * 1 with 10 results per page.
     */
    override fun loadPage(page: Int) {
        addDisposable(externalApi.getImageSearchItems(
                method = "flickr.photos.search",
                apiKey = "YOUR_FLICKR_API_KEY",
                text = keyword,
                sort = "interestingness-desc",
                perPage = 10,
                page = page + 1,
                privacyFilter = 1,
                safeSearch = 1,
                format = "json",
                nojsoncallback = 1
        )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doFinally { invoke() }
                .subscribe({
                    // A response without photos adds nothing; each photo becomes a URL built from
                    // its farm, server, id and secret, as the outsideUrl setting maps it (the image
                    // loader does not go through OkHttp).
                    val newItems = it.photos?.photo.orEmpty()
                            .map { OutsideHostInterceptor.localUrl("https://farm${it.farm}.staticflickr.com/${it.server}/${it.id}_${it.secret}.jpg") }

                    // Page 0 replaces the list and later pages append to it; for example, two
                    // loads of 10 photos leave 20 items.
                    adapter.setItems((if (page == 0) emptyList() else adapter.items) + newItems)
                }, {
                    // TODO: Error
                }))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // キーワードがある場合のみ初回読み込みを行う
        if (keyword.isNotBlank()) {
            refreshData(false)
        }
    }

    private fun onItemClick(keyword: String) {
        // The filter lets only a true result from the dialog through, so cancelling ends without
        // calling the activity.
        addDisposable(RxAlertDialog(requireContext(), R.string.group_image_search_title, R.string.group_image_search_description, R.string.common_ok, R.string.common_cancel)
                .toSingle()
                .filter { it }
                .subscribe({
                    // The fragment must be hosted by ImageSearchActivity, because this cast throws
                    // otherwise.
                    val activity = activity as ImageSearchActivity
                    activity.searchImageUrl(keyword)
                }, {
                    // TODO handle error
                }))
    }

    private class ImageItemHolder(
            private val onItemClick: (String) -> Unit
    ) : ItemBinding<String>(R.layout.item_image_search) {

        override fun onAttach() {
            imageView.bindClick(onItemClick)
        }

        override fun bindItem(item: String) {
            imageView.loadImageFromUrl(item)
        }

        /**
         * Every String item in the adapter is bound by this holder.
         */
        override fun matches(item: Any): Boolean = item is String
    }
}
