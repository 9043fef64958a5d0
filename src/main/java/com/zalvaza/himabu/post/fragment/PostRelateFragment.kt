/*
 * Shows the featured post, fetched again from the API, and also the post it replies to when there
 * is one. loadPage fetches the featured post and drops a response that has no post. If the
 * featured post has a reply target, it fetches that post and appends it; otherwise it passes the
 * one-item list on. The list then replaces the adapter's posts on the main thread, and invoke()
 * runs on every outcome, including when no request is made. The conversation and group click
 * handlers both read featuredPost and do nothing while it is null.
 */
package com.zalvaza.himabu.post.fragment

import android.os.Bundle
import com.google.android.exoplayer2.upstream.DataSource
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.api.response.GetPostResponse
import com.zalvaza.himabu.format.toJson
import com.zalvaza.himabu.group.activity.GroupActivity
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.post.PostManager
import com.zalvaza.himabu.post.activity.ConversationActivity
import com.zalvaza.himabu.post.adapter.RelatedPostAdapter
import com.zalvaza.himabu.post.timeline.TimelineFragment
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.video.EditorState
import com.zalvaza.himabu.youtube.YoutubeRepository
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.Single
import jp.bralevio.android.utils.view.lazyNone
import org.koin.android.ext.android.get

/**
 * 返信先の投稿＋返信先の投稿の親投稿について表示するためのフラグメント。
 */
class PostRelateFragment : TimelineFragment() {

    companion object {

        /**
         * A null post leaves the bundle without a "post" key; otherwise the post is stored as JSON
         * under that key.
         */
        fun newInstance(post: Post?): PostRelateFragment {
            val fragment = PostRelateFragment()
            val arguments = Bundle()
            post?.let { p -> arguments.putString("post", p.toJson()) }
            fragment.arguments = arguments
            return fragment
        }
    }

    override val alwaysRefreshOnResume: Boolean = true

    /**
     * The adapter is built on first access, not at construction, so its Koin lookups and its
     * captured references are taken at that moment.
     */
    override val adapter: RelatedPostAdapter by lazyNone { RelatedPostAdapter(
        adItemLoader, account, get<SchoolTypeConfig>(), get<YoutubeRepository>(), lifecycle, navigator,
        get<EditorState>(), get<DataSource.Factory>(), get<PostManager>(), postReplyInfoViewHolder, prefs,
        this::onShowConversationClick, this::onShowGroupClick, featuredPost,
        presenter::isPostReportedMessageVisible, presenter::onPostReportedMessageClick,
        this::onReplyClick, this::onRepostClick, this::onItemClick, this::onCallClick, this::onProfileClick,
        this::onLikeClick, this::onDeletePinClick, this::onShareClick, this::onSurveyVoteClick,
        this::onOtherButtonClick, this::onPostingResendClick, this::onPostingRemoveClick
    )  }

    /**
     * The post counts as deleted exactly when featuredPost is null.
     */
    override val isPostDeleted: Boolean
        get() = featuredPost == null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val activity = requireActivity()
        // A null featuredPost falls to the plain reply title, just as a post without a groupId
        // does.
        activity.setTitle(if (featuredPost?.groupId != null) R.string.post_group_reply_and_post else R.string.post_reply_and_post)
    }

    private fun onShowConversationClick() {
        featuredPost?.let {
            ConversationActivity.start(requireContext(), it.id)
        }
    }

    private fun onShowGroupClick() {
        featuredPost?.groupId?.let { groupId ->
            GroupActivity.start(requireContext(), groupId)
        }
    }

    /**
     * page is ignored: every call fetches the same one or two posts and replaces the whole list.
     */
    override fun loadPage(page: Int) {
        val post = featuredPost
        // With no featured post, or one without a user, no request is made. invoke still runs so
        // loading ends.
        if (post == null || post.user == null) {
            invoke()
            return
        }

        // Example: if featured post A replies to B, A is fetched to give (true, [A]), then B is
        // fetched to give [A, B]. If B's response has no post, the list stays [A]. If A's response
        // has no post, the filter ends the chain empty, so the success consumer never runs, but
        // doFinally still calls invoke.
        addDisposable(api.getPost(post.id)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .filter(HasPostPredicate())
                .map(Function<GetPostResponse, Pair<Boolean, MutableList<Post>>> { resp ->
                    Pair(featuredPost!!.inReplyToPost != null, mutableListOf(resp.post!!))
                })

                .flatMapSingleElement(Function<Pair<Boolean, MutableList<Post>>, Single<MutableList<Post>>> { pair ->
                    if (pair.first) {
                        // 返信先の投稿からさらに返信先がある場合
                        api.getPost(featuredPost!!.inReplyToPost!!.id).map(Function<GetPostResponse, MutableList<Post>> { resp ->
                            resp.post?.let { pair.second.add(it) }

                            // The list from the first step is changed in place and returned, so
                            // the featured post always stays at index 0.
                            pair.second
                        })
                    } else {
                        // 返信先の投稿のみ取得する場合
                        Single.just(pair.second)
                    }
                })

                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(io.reactivex.functions.Action { invoke() })
                .subscribe(Consumer<List<Post>> { resp ->
                    adapter.posts = resp.toMutableList()
                    // A full refresh is needed because the whole list was replaced, not edited
                    // item by item.
                    adapter.notifyDataSetChanged()
                }, Consumer<Throwable> { showError(it) }))
    }

    /**
     * Filtering out responses with no post keeps resp.post!! in the following map from throwing.
     */
    private class HasPostPredicate : Predicate<GetPostResponse> {
        override fun test(resp: GetPostResponse): Boolean {
            return resp.post != null
        }
    }

    /**
     * Adds nothing beyond the superclass behaviour.
     */
    public override fun onDestroyView() {
        super.onDestroyView()
    }
}
