/*
 * Shows a post together with the users who liked it, loaded page by page. The post id comes from
 * the fragment arguments in onCreate, and loadPage then fetches the post and that page of likers
 * and hands both to the adapter. Likers gathered so far are kept in a field, so later pages add to
 * earlier ones. Clicking a liker opens their profile, and the follow button toggles following and
 * rebinds that row.
 */
package com.zalvaza.himabu.post.fragment

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.upstream.DataSource
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.follow.viewholder.FollowUserHolder
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.model.Survey
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.post.PostManager
import com.zalvaza.himabu.post.adapter.LikeAdapter
import com.zalvaza.himabu.post.customview.SurveyView
import com.zalvaza.himabu.post.timeline.TimelineFragment
import com.zalvaza.himabu.post.viewholder.PostItemViewHolder
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.video.EditorState
import com.zalvaza.himabu.youtube.YoutubeRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.GridSpacingDecoration
import jp.bralevio.android.utils.view.lazyNone
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject

class PostLikeFragment : TimelineFragment() {

    /**
     * Fixed at true and read only by alwaysRefreshOnResume.
     */
    private val loadMoreEnabled: Boolean = true

    companion object {
        /**
         * The id is stored under the same key that onCreate reads, so both must change together or
         * postId stays 0.
         */
        fun newInstance(postId: Long): PostLikeFragment {
            val fragment = PostLikeFragment()
            val args = Bundle()
            args.putLong("post_id", postId)
            fragment.arguments = args
            return fragment
        }
    }

    private val schoolSystem: SchoolTypeConfig by inject()

    /**
     * Built on first access, so the injected dependencies are looked up then, not at construction;
     * row actions are passed as references to this fragment's and the presenter's methods.
     */
    override val adapter by lazyNone { LikeAdapter(
            adItemLoader,
            account,
            schoolSystem,
            get<YoutubeRepository>(),
            lifecycle,
            navigator,
            get<EditorState>(),
            get<DataSource.Factory>(),
            get<PostManager>(),
            postReplyInfoViewHolder,
            prefs,
            ::onLikerClick,
            ::onLikerFollowClick,
            presenter::isPostReportedMessageVisible,
            presenter::onPostReportedMessageClick,
            ::onReplyClick,
            ::onRepostClick,
            ::onItemClick,
            ::onCallClick,
            ::onProfileClick,
            ::onLikeClick,
            ::onDeletePinClick,
            ::onShareClick,
            ::onSurveyVoteClick,
            ::onOtherButtonClick,
            ::onPostingResendClick,
            ::onPostingRemoveClick
    )}

    /**
     * Stays 0 until onCreate reads the argument, and Bundle.getLong also gives 0 when the key is
     * missing.
     */
    private var postId: Long = 0L

    // Divider is drawn only where the adapter allows one for the item
    override val itemDecorations: List<RecyclerView.ItemDecoration> = listOf(
        object : GridSpacingDecoration(R.color.divider, 1f) {
            override fun hasNextItem(position: Int): Boolean = super.hasNextItem(position) && adapter.hasDivider(position)
        })

    override val alwaysRefreshOnResume: Boolean get() = loadMoreEnabled

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            postId = it.getLong("post_id")
        }
    }

    /**
     * Likers from every page loaded so far, in arrival order.
     */
    private var likers = listOf<User>()

    override fun loadPage(page: Int) {

        var post: Post? = null

        // The likers request starts only after the post loads. If the response has no post, the
        // chain ends empty, so neither the success nor the error handler runs and only
        // invoke is called.
        addDisposable(
            api.getPost(postId)
                .subscribeOn(Schedulers.io())
                .filter { it.post != null }
                .doOnSuccess { post = it.post }
                .flatMapSingleElement { api.getPostLikers(postId, lastPageKey) }
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { invoke() }
                .subscribe({
                    val users = it.users
                    // Keeps the previous page key when the response carries none
                    lastPageKey = it.lastId ?: lastPageKey
                    // Page 0 replaces the list and later pages append: 20 users on page 0 then 20
                    // on page 1 give 40. Repeated users are not merged.
                    likers = if (page == 0) users else (likers + users)
                    // Post is set in doOnSuccess before the likers request starts, so it is
                    // non-null whenever this handler runs.
                    adapter.bindLikers(post!!, likers)
                }, { error ->
                    showError(error)
                })
        )
    }

    private fun onLikerClick(user: User) {
        openUserProfile(user)
    }

    private fun onLikerFollowClick(user: User, holder: FollowUserHolder) {
        followLiker(user, holder)
    }

    private fun openUserProfile(user: User) {
        navigator.openUserProfile(user)
    }

    /**
     * After the toggle succeeds, the row is rebound so its follow state matches the user. The
     * error handler is empty, so on failure nothing is rebound and no error is shown.
     */
    private fun followLiker(user: User, holder: FollowUserHolder) {
        addDisposable(
            profile.toggleFollow(requireContext(), user)
                .subscribe({ holder.bind(account, schoolSystem, user) }, { })
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
