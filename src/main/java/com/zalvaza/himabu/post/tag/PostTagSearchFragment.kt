/*
 * Lists recommended post tags for one keyword and reports the tag the user taps. The keyword comes
 * in through the fragment arguments and is read in onCreate. loadPage fetches tags from the api on
 * an IO thread for page 0 only and fills the BindingAdapter on the main thread. A tap is sent to
 * the parent fragment and then to the activity, whichever of them implement OnTagSelectedListener.
 */
package com.zalvaza.himabu.post.tag

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base.fragment.BaseListFragment
import com.zalvaza.himabu.model.PostTag
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.BindingAdapter

class PostTagSearchFragment : BaseListFragment() {

    interface OnTagSelectedListener {
        fun onTagSelected(tag: String)
    }

    companion object {
        fun newInstance(searchKeyword: String?): PostTagSearchFragment {
            val fragment = PostTagSearchFragment()
            val arguments = Bundle()
            // Passing the keyword in the arguments Bundle lets it survive when the fragment is
            // recreated.
            arguments.putString("search_keyword", searchKeyword)
            fragment.arguments = arguments
            return fragment
        }
    }

    private var searchKeyword: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        searchKeyword = arguments?.getString("search_keyword")
    }

    /**
     * Each PostTag row is bound by PostTagAdapter, with its taps sent to onPostTagClick.
     */
    private val tagAdapter = BindingAdapter {
        PostTagAdapter {
            onPostTagClick(it)
        }
    }

    override val adapter = tagAdapter

    override val itemDecorations = emptyList<RecyclerView.ItemDecoration>()

    override fun loadPage(page: Int) {
        // Any page after the first ends at once, so results are never paged.
        if (page != 0) {
            invoke()
            return
        }

        val keyword = searchKeyword
        // A null or blank keyword shows an empty list without a network call.
        if (keyword.isNullOrBlank()) {
            tagAdapter.setItems(emptyList())
            invoke()
        } else {
            addDisposable(
                api
                    .getRecommendedPostTags(keyword)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .doFinally { invoke() }
                    .subscribe({
                        tagAdapter.setItems(it.tags)
                    }, {})
            )
        }
    }

    private fun onPostTagClick(tag: PostTag) {
        (parentFragment as? OnTagSelectedListener)?.let {
            it.onTagSelected(tag.tag)
        }
        (activity as? OnTagSelectedListener)?.let {
            it.onTagSelected(tag.tag)
        }
    }

    override val emptyIconRes = R.drawable.img_empty_post

    override val emptyTitle: String get() = getString(R.string.post_tag_search_empty_title)

    /**
     * The keyword is inserted into the empty-state message.
     */
    override val emptyMessage: String get() =
        getString(R.string.post_tag_search_empty_description, searchKeyword)

}
