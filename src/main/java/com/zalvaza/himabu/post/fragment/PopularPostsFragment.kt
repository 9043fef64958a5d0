/*
 * Shows a fixed set of posts, chosen by id, in most-liked-first order. newInstance stores the ids
 * in the arguments Bundle under "post_ids", and onCreate reads them back. Each loadPage call
 * fetches those posts and sorts them with LikesComparator through PostsSortByLikes. It then
 * replaces the adapter's whole list and records whether the result was empty, which isPostDeleted
 * reports.
 */
package com.zalvaza.himabu.post.fragment

import android.os.Bundle
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.api.response.GetPostsResponse
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.post.adapter.PostAdapter
import com.zalvaza.himabu.post.timeline.TimelineFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.lazyNone as lazyFast

class PopularPostsFragment
    : TimelineFragment() {

  private lateinit var postIds: List<Long>
  private var emptyState = false

  val reloadable = true
  override val isPostDeleted get() = emptyState

  override val adapter: PostAdapter by lazyFast { postAdapter }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    requireActivity().setTitle(R.string.post_popular)
    // The key must match the one written in newInstance; a fragment created without this argument
    // throws here because of the non-null assertions.
    postIds = arguments!!.getLongArray("post_ids")!!.asList()
  }

  override fun loadPage(page: Int) {
    addDisposable(api.getPosts(postIds)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .map(PostsSortByLikes)
        .doFinally { invoke() }
        .subscribe({ posts ->
          emptyState = posts.isEmpty()
          // emptyState is set before the list is swapped, so isPostDeleted reads true whenever the
          // response held no posts; the whole list is replaced, hence the full
          // notifyDataSetChanged.
          adapter.posts = posts.toMutableList()
          adapter.notifyDataSetChanged()
        }, { showError(it) }))
  }

  private object PostsSortByLikes : Function<GetPostsResponse, List<Post>> {
    override fun apply(response: GetPostsResponse): List<Post> {
      return response.posts.sortedWith(LikesComparator).toMutableList()
    }
  }

  // Most liked posts first
  private object LikesComparator : Comparator<Post> {
    override fun compare(o1: Post, o2: Post): Int {
      // The arguments are swapped to sort in descending order; for posts with 5 and 12 likes,
      // compareValues(12, 5) is positive, so the 12-like post comes first.
      return compareValues(o2.likesCount, o1.likesCount)
    }
  }

  companion object {

    fun newInstance(postIds: List<Long>) =
        PopularPostsFragment().apply {
          arguments = Bundle().apply {
            putLongArray("post_ids", postIds.toLongArray())
          }
        }
  }
}
