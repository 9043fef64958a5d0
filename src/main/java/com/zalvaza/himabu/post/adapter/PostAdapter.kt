/*
 * Keeps the list of posts for a feed and tells the AdInsertingAdapter base where ad slots go
 * between them. insertPosts, removePost and addPendingPost rebuild the whole list through clear
 * and addPosts, so ad slots are placed again from nothing. addPosts alone only extends placement
 * from the last slot and leaves notifying to the caller. With showReplyChains, each batch is
 * reordered so a post sits just above the post it replies to, and no ad is placed between such a
 * pair. Each post holder gets its neighbouring posts on bind and shares one debounced stream of
 * focused post ids.
 */
package com.zalvaza.himabu.post.adapter

import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.upstream.DataSource
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.feed.adapter.AdInsertingAdapter
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.model.Survey
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.navigation.Navigator
import com.zalvaza.himabu.post.PostManager
import com.zalvaza.himabu.post.customview.SurveyView
import com.zalvaza.himabu.post.viewholder.FocusedPositionTracker
import com.zalvaza.himabu.post.viewholder.PostItemViewHolder
import com.zalvaza.himabu.post.viewholder.ReplyInfoPopup
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.video.EditorState
import com.zalvaza.himabu.youtube.YoutubeRepository
import io.reactivex.Observable
import jp.bralevio.android.ads.banner.AdDisplayController as AdItemLoader
import java.util.concurrent.TimeUnit

open class PostAdapter(
    adItemLoader: AdItemLoader,
    protected val account: AccountManager,
    protected val schoolSystem: SchoolTypeConfig,
    private val youtube: YoutubeRepository,
    private val lifecycle: Lifecycle,
    private val navigator: Navigator,
    private val videoDataSourceFactory: DataSource.Factory,
    private val postManager: PostManager,
    private val postReplyInfoViewHolder: ReplyInfoPopup,
    private val prefs: AppPreferences,
    private val videoPlayback: EditorState,
    private val isReported: (Post) -> Boolean,
    private val onReportedClick: (Post) -> Unit,
    private val onReplyClick: (Post) -> Unit,
    private val onRepostClick: (Post) -> Unit,
    private val onItemClick: (Post) -> Unit,
    private val onCallClick: (Post) -> Unit,
    private val onProfileClick: (User) -> Unit,
    private val onLikeClick: (Post, PostItemViewHolder) -> Unit,
    private val onDeletePinClick: () -> Unit,
    private val onShareClick: (Post) -> Unit,
    private val onSurveyVoteClick: (SurveyView, Survey, Long) -> Unit,
    private val onOtherButtonClick: (Post) -> Unit,
    private val onPostingResendClick: (Post) -> Unit,
    private val onPostingRemoveClick: (Post) -> Unit,
    private val showReplyChains: Boolean = false,
    private val onLikesCountClick: (Post) -> Unit = {}
) : AdInsertingAdapter<Post>(adItemLoader, navigator) {
    // Handed to each post holder on bind, so a new value shows only on rows bound afterwards.
    var group: Group? = null
    // Display order of the posts, not counting ad rows; dataCount and getDataItem read it.
    var posts: MutableList<Post> = mutableListOf()
    // Only addPendingPost adds here, and updateFailedPost searches only this list, by id.
    var pendingPosts: MutableList<Post> = mutableListOf()
    private var adStartIndex = if (isAdsAvailable()) 1 else 0
    /**
     * The ad frequency; setAdFrequency can replace it.
     */
    private var adFrequency = if (isAdsAvailable()) 1 else 15

    val focusTracker = FocusedPositionTracker()

    // Id of the post under focus, or -1 when the focused row holds no post.
    private val focusChanges: Observable<Long> = focusTracker.focusedPositions
        .map { getItem(it)?.id ?: -1L }
        .debounce(500L, TimeUnit.MILLISECONDS, io.reactivex.android.schedulers.AndroidSchedulers.mainThread())

    // Only the first post can count as pinned; addPendingPost inserts below it.
    val pinnedPost: Post?
        get() = if (posts.isNotEmpty() && posts[0].isPinned) posts[0] else null

    // Places the first ad slot when none has been placed yet.
    private fun prefetch() {
        // Any existing slot ends this, so the first slot is placed only once after each clear.
        if (getLastAdPosition() != null) return

        // A frequency of 0 puts the first slot at position 0, before any post.
        if (getAdFrequency() == 0) {
            addAdPosition(getAdFrequency())
        } else if (dataCount >= getAdFrequency()) {
            // With fewer posts than the frequency nothing is placed, and a later addPosts tries
            // again. For example, frequency 15 with 20 posts tries 15 first and moves to 16 if
            // post 14 replies to post 15.
            var adPosition = getAdFrequency()
            while (getLastAdPosition() == null) {
                // Past the end getDataItem gives null and isValidReply accepts null, so at the
                // latest a slot is added there.
                if (isValidReply(getDataItem(adPosition - 1), getDataItem(adPosition))) {
                    addAdPosition(adPosition)
                } else {
                    adPosition += 1
                }
            }
        }
    }

    // Without ads, only the first slot is placed, and only when hasAdSlots holds; with ads, slots
    // are also added from the last slot up to dataCount.
    override fun updateAdPositions() {
        if (!isAdsAvailable()) {
            if (hasAdSlots()) {
                prefetch()
            }
            return
        }

        prefetch()

        var tentativePosition = getLastAdPosition()
        if (tentativePosition != null) {
            // getLastAdPosition is read again on each step, so the gap counts from the newest
            // slot. For example, a last slot of 15 and a minimum gap of 5 reject 16 to 19 and take
            // 20, unless 20 splits a reply pair.
            while (tentativePosition < dataCount) {
                val beforeEntity = getDataItem(tentativePosition - 1)
                val afterEntity = getDataItem(tentativePosition)
                if (isValidReply(beforeEntity, afterEntity)) {
                    val lastPosition = getLastAdPosition()
                    if (lastPosition != null && (tentativePosition - lastPosition) >= getMinAdGap()) {
                        addAdPosition(tentativePosition)
                    }
                }
                tentativePosition += 1
            }
        }
    }

    override fun getFirstAdIndex(): Int {
        return adStartIndex
    }

    override val dataCount: Int
        get() = posts.size

    // getOrNull gives null for positions past the end, which ad placement reaches at the end of
    // the list.
    override fun getDataItem(position: Int): Post? {
        return posts.getOrNull(position)
    }

    override fun getAdFrequency(): Int {
        return adFrequency
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PostItemViewHolder) {
            // Neighbours are passed only when they are post rows too; an ad row beside the post
            // gives null.
            val next = if (getItemViewType(position + 1) == VIEW_TYPE_ITEM) getItem(position + 1) else null
            val prev = if (getItemViewType(position - 1) == VIEW_TYPE_ITEM) getItem(position - 1) else null

            holder.setPostContext(showReplyChains, account.currentUser, group, next, prev)
            // bind fills the row (bindItem also draws the reply lines); the base adapter binds only ad slots.
            getItem(position)?.let { holder.bind(it) }
        }
        super.onBindViewHolder(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View type 0 means a post row; any other type is left to the base adapter.
        return if (viewType == VIEW_TYPE_ITEM) {
            // Every post holder subscribes to the same focusChanges stream, so all of them see one
            // debounced focused id.
            PostItemViewHolder(
                parent,
                focusChanges,
                youtube,
                lifecycle,
                navigator,
                schoolSystem,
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
                onShareClick,
                onDeletePinClick,
                onSurveyVoteClick,
                onOtherButtonClick,
                onPostingResendClick,
                onPostingRemoveClick,
                onLikesCountClick
            )
        } else {
            super.onCreateViewHolder(parent, viewType)
        }
    }

    // Neither notifies the view nor touches pendingPosts; callers notify after refilling.
    fun clear() {
        posts.clear()
        clearAdPositions()
    }

    /**
     * Header posts (the pinned post) come before the first ad slot.
     */
    fun updateHeaderCount(count: Int) {
        adStartIndex = count
    }

    open fun setAdFrequency(adFrequency: Int) {
        // Existing slots stay; the new value applies from the next placement pass, and to the
        // first slot only after a clear.
        this.adFrequency = adFrequency
    }

    fun addPendingPost(requestPost: Post) {
        pendingPosts.add(requestPost)
        // Goes to index 1 when a pinned post leads the list, else to the top.
        insertPosts(if (pinnedPost != null) 1 else 0, List(1) { requestPost })
    }

    fun addPosts(newPosts: List<Post>) {
        // An empty batch changes nothing and leaves ad placement alone.
        if (newPosts.isNotEmpty()) {
            if (showReplyChains) {
                val fullList = newPosts
                val result = mutableListOf<Post>()
                // Each post is followed by the posts it replies to from the same batch, and each
                // post keeps the first place it takes. For example, batch [C, B, A], where C
                // replies to B and B to A, gives C, B, A; B and A are then skipped as already
                // present.
                for (toFix in fullList) {
                    for (post in findReplyChain(toFix, fullList)) {
                        // Duplicates are checked only against this batch, not against posts
                        // already in the list.
                        if (!result.contains(post)) {
                            result.add(post)
                        }
                    }
                }
                posts.addAll(result)
            } else {
                posts.addAll(newPosts)
            }
            // Continues from the last slot, so appended posts get slots after the existing ones.
            updateAdPositions()
        }
    }

    fun updateFailedPost(requestPost: Post) {
        // A post not found in pendingPosts changes nothing and triggers no redraw.
        pendingPosts.firstOrNull { it.id == requestPost.id }?.let {
            it.isFailToSend = requestPost.isFailToSend
            notifyDataSetChanged()
        }
    }

    fun insertPosts(index: Int, newPosts: List<Post>) {
        // Works on a copy, then rebuilds through clear and addPosts so every ad slot is placed
        // again; index must lie between 0 and the list size.
        val currentList = posts.toMutableList()
        currentList.addAll(index, newPosts)
        clear()
        addPosts(currentList)
        notifyDataSetChanged()
    }

    fun removePost(post: Post) {
        if (posts.contains(post)) {
            posts.remove(post)
            pendingPosts.remove(post)
            val currentList = posts.toMutableList()
            currentList.remove(post)
            // Rebuilt as in insertPosts, so ad slots are placed again without the removed post.
            clear()
            addPosts(currentList)
            notifyDataSetChanged()
        }
    }

    // Follows the reply chain up to three posts deep, as long as each post is in the list.
    private fun findReplyChain(post: Post?, fullList: List<Post>): List<Post> {
        var post = post
        val result = mutableListOf<Post>()
        // Caps the chain at three posts: for D replying to C, C to B and B to A, all in the list,
        // the result is D, C, B.
        var count = 3
        while (post != null && count-- > 0) {
            // The lookup by equality returns the list's own instance; the first post missing from
            // the list ends the chain.
            val foundPost = fullList.firstOrNull { post == it }
            if (foundPost != null) {
                result.add(foundPost)
                post = foundPost.inReplyToPost
            } else {
                break
            }
        }

        return result
    }

    // False when an ad would split a post from the post it replies to.
    private fun isValidReply(beforeEntity: Post?, afterEntity: Post?): Boolean {
        // Only with showReplyChains: an ad at this gap would sit between a reply and the post it
        // replies to, which addPosts places right after it.
        if (showReplyChains && beforeEntity != null && afterEntity != null) {
            val beforeEntityId = beforeEntity.inReplyTo
            if (beforeEntityId != null && afterEntity.id == beforeEntityId) {
                return false
            }
        }
        return true
    }

    companion object {
        /**
         * Post rows use 0, so subclasses pick other values for their own rows.
         */
        private const val VIEW_TYPE_ITEM = 0
    }

}
