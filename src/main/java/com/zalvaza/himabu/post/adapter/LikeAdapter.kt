/*
 * Shows one post through the rows PostAdapter builds for it, then one FollowUserHolder row per
 * liker. bindLikers stores the likers and rebuilds the post list down to that single post. Every
 * position at or past postRowCount is a liker row, and its index into likers is the position minus
 * postRowCount. Post rows, ad rows, their view types and their binding stay with PostAdapter, so
 * the liker view type has to stay clear of every value the base uses.
 */
package com.zalvaza.himabu.post.adapter

import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.upstream.DataSource
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.follow.viewholder.FollowUserHolder
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.model.Survey
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.navigation.Navigator
import com.zalvaza.himabu.post.PostManager
import com.zalvaza.himabu.post.customview.SurveyView
import com.zalvaza.himabu.post.viewholder.PostItemViewHolder
import com.zalvaza.himabu.post.viewholder.ReplyInfoPopup
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.video.EditorState
import com.zalvaza.himabu.youtube.YoutubeRepository
import jp.bralevio.android.ads.banner.AdDisplayController as AdItemLoader
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * The liked post on top, as in PostAdapter, followed by one row per user who liked it.
 */
class LikeAdapter(
    adItemLoader: AdItemLoader,
    account: AccountManager,
    schoolSystem: SchoolTypeConfig,
    youtube: YoutubeRepository,
    lifecycle: Lifecycle,
    navigator: Navigator,
    videoPlayback: EditorState,
    videoDataSourceFactory: DataSource.Factory,
    postManager: PostManager,
    postReplyInfoViewHolder: ReplyInfoPopup,
    prefs: AppPreferences,
    private val onLikerClick: (User) -> Unit,
    private val onLikerFollowClick: (User, FollowUserHolder) -> Unit,
    isReported: (Post) -> Boolean,
    onReportedClick: (Post) -> Unit,
    onReplyClick: (Post) -> Unit,
    onRepostClick: (Post) -> Unit,
    onItemClick: (Post) -> Unit,
    onCallClick: (Post) -> Unit,
    onProfileClick: (User) -> Unit,
    onLikeClick: (Post, PostItemViewHolder) -> Unit,
    onDeletePinClick: () -> Unit,
    onShareClick: (Post) -> Unit,
    onSurveyVoteClick: (SurveyView, Survey, Long) -> Unit,
    onOtherButtonClick: (Post) -> Unit,
    onPostingResendClick: (Post) -> Unit,
    onPostingRemoveClick: (Post) -> Unit
) : PostAdapter(
    adItemLoader,
    account,
    schoolSystem,
    youtube,
    lifecycle,
    navigator,
    videoDataSourceFactory,
    postManager,
    postReplyInfoViewHolder,
    prefs,
    videoPlayback,
    isReported,
    onReportedClick,
    onReplyClick,
    onRepostClick,
    onItemClick,
    onCallClick,
    onProfileClick,
    onLikeClick,
    onDeletePinClick,
    onShareClick,
    onSurveyVoteClick,
    onOtherButtonClick,
    onPostingResendClick,
    onPostingRemoveClick
) {
    // Redraws the whole list whenever the observed post list is replaced.
    class PostListObserver(
        initialValue: List<Post>,
        private val adapter: LikeAdapter
    ) : ObservableProperty<List<Post>>(initialValue) {
        /**
         * ObservableProperty calls this after the new list is stored, even when it equals the old
         * one, so every assignment costs a full redraw.
         */
        override fun afterChange(property: KProperty<*>, oldValue: List<Post>, newValue: List<Post>) {
            adapter.notifyDataSetChanged()
        }
    }

    // Empty until bindLikers runs, so at first only the post rows show.
    private var likers: List<User> = emptyList()

    /**
     * Rows drawn by PostAdapter: the post and anything PostAdapter adds around it.
     */
    private val postRowCount: Int
        get() = super.getItemCount()

    /**
     * Replaces the post and the likers; likers holds every liker loaded so far.
     */
    fun bindLikers(post: Post, likers: List<User>) {
        // Stored before the rebuild, so the count read after notifyDataSetChanged already includes
        // the new likers.
        this.likers = likers
        // Drops the previous post and its ad slots; addPosts then places ad slots again for the
        // single post. Neither clear nor addPosts notifies, which is why the notify call follows.
        clear()
        addPosts(listOf(post))
        notifyDataSetChanged()
    }

    /**
     * Dividers go only between liker rows: not after the post rows and not after the last liker.
     */
    fun hasDivider(position: Int): Boolean = position >= postRowCount && position < itemCount - 1

    // For example, with postRowCount 1 and 3 likers the count is 4, and positions 1 to 3 show
    // likers 0 to 2.
    override fun getItemCount(): Int = postRowCount + likers.size

    // The base is asked only about positions below postRowCount, which it already counts.
    override fun getItemViewType(position: Int): Int =
        if (position >= postRowCount) VIEW_TYPE_LIKER else super.getItemViewType(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == VIEW_TYPE_LIKER) {
            // Liker rows get only the two liker callbacks; none of the post callbacks reach them.
            FollowUserHolder(parent, onLikerClick, onLikerFollowClick)
        } else {
            super.onCreateViewHolder(parent, viewType)
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The branch is chosen by holder class, not view type; position 3 with postRowCount 1
        // binds likers[2].
        if (holder is FollowUserHolder) {
            holder.bind(account, schoolSystem, likers[position - postRowCount])
        } else {
            // Post rows and any ad rows PostAdapter inserts.
            super.onBindViewHolder(holder, position)
        }
    }

    private companion object {
        /**
         * Must differ from every view type of PostAdapter and of the ad rows it inserts.
         */
        const val VIEW_TYPE_LIKER = 33333
    }
}
