/*
 * Shows the reposts for one featured post: on the first page the post itself comes first, followed
 * by the other posts that repost the same shared post. Later pages are fetched using the id of the
 * last loaded item as the key. loadPage fetches the featured post and only asks for reposts when
 * it wraps a shared post, then replaces or extends the adapter list on the main thread. The
 * adapter passes this fragment's handlers and presenter to a PostHeaderAdapter. newInstance stores
 * the post as JSON in the arguments.
 */
package com.zalvaza.himabu.post.fragment

import android.os.Bundle
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.format.toJson
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.post.adapter.PostHeaderAdapter
import com.zalvaza.himabu.post.timeline.TimelineFragment
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.lazyNone
import org.koin.android.ext.android.get

class RepostListFragment : TimelineFragment() {

    /**
     * alwaysRefreshOnResume returns this constant, so it is always true.
     */
    private val repostMode = true

    /**
     * Built lazily on first access, so showGroupHeader is fixed by featuredPost at that moment and
     * does not follow later changes.
     */
    override val adapter: PostHeaderAdapter by lazyNone {
        PostHeaderAdapter(
                adItemLoader = adItemLoader,
                account = account,
                schoolSystem = get(),
                youtube = get(),
                lifecycle = lifecycle,
                navigator = navigator,
                videoPlayback = get(),
                videoDataSourceFactory = get(),
                postManager = get(),
                postReplyInfoViewHolder = postReplyInfoViewHolder,
                prefs = get(),
                isReported = presenter::isPostReportedMessageVisible,
                onReportedClick = presenter::onPostReportedMessageClick,
                onReplyClick = ::onReplyClick,
                onRepostClick = ::onRepostClick,
                onItemClick = ::onItemClick,
                onCallClick = ::onCallClick,
                onProfileClick = ::onProfileClick,
                onLikeClick = ::onLikeClick,
                onDeletePinClick = ::onDeletePinClick,
                onShareClick = ::onShareClick,
                onSurveyVoteClick = ::onSurveyVoteClick,
                onOtherButtonClick = ::onOtherButtonClick,
                onPostingResendClick = ::onPostingResendClick,
                onPostingRemoveClick = ::onPostingRemoveClick,
                showGroupHeader = featuredPost?.groupId != null,
                onShowGroupClick = ::onShowGroupClick
        )
    }

    private fun onShowGroupClick() {
        // Does nothing when there is no featured post or it has no group id.
        featuredPost?.groupId?.toLong()?.let {
            navigator.openGroup(it)
        }
    }

    override val alwaysRefreshOnResume get() = repostMode

    /**
     * A missing featured post is reported as a deleted post.
     */
    override val isPostDeleted get() = featuredPost == null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presence of a group id picks the group repost title over the plain repost title.
        requireActivity().setTitle(if (featuredPost?.groupId != null) R.string.post_group_repost else R.string.post_repost)
    }

    override fun loadPage(page: Int) {
        // Without a featured post or its user there is nothing to request, yet invoke must
        // still run to end the loading state.
        if (featuredPost == null ||
                featuredPost?.user == null) {
            invoke()
            return
        }

        featuredPost?.let { featured ->
            addDisposable(
                    api.getPost(featured.id)
                            .subscribeOn(Schedulers.io())
                            .filter { it.post != null }
                            .map {
                                // The flag and a mutable list travel together so flatMap can
                                // extend the same list with reposts.
                                val hasSharedPost = it.post?.shareable?.post != null
                                hasSharedPost to mutableListOf(it.post!!)
                            }
                            .flatMap {
                                if (it.first) {
                                    // The list starts with the repost itself, followed by the other reposts of the shared post
                                    val post = it.second[0]
                                    // The featured post is filtered out of the reposts so it does
                                    // not appear twice.
                                    api.getPostReposts(post.shareable!!.post!!.id, lastPageKey).map { response ->
                                        if (page != 0) it.second.clear()
                                        it.second.addAll(response.posts.filter { it.id != post.id })
                                        it.second
                                    }.toMaybe()
                                } else {
                                    Maybe.just(it.second)
                                }
                            }
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnTerminate { invoke() }
                            .subscribe({
                                // The key keeps its old value on an empty result; for example, a
                                // first page of [featured, R1, R2] sets it to R2's id.
                                lastPageKey = it.lastOrNull()?.id ?: lastPageKey
                                // Page 0 replaces the list, and any other page appends to it.
                                if (page == 0) adapter.posts.clear()
                                adapter.posts.addAll(it)
                                adapter.notifyDataSetChanged()
                            }, {
                                showError(it)
                            })
            )
        }
    }

    companion object {

        fun newInstance(post: Post?): RepostListFragment {
            val fragment = RepostListFragment()
            val bundle = Bundle()
            // A null post leaves the bundle empty.
            post?.let { bundle.putString("post", it.toJson()) }
            fragment.arguments = bundle
            return fragment
        }
    }

}
