/*
 * Declares the contract between a timeline screen and the presenter that drives it. TimelineView
 * carries the screen's state (mode, user, group, featured post, ordering) and the calls that
 * render posts, calls, empty and placeholder states and the new-post popup. TimelinePresenter
 * receives lifecycle hooks (onAttach, onDestroy), paging and refresh requests, and every click or
 * long-click on a post, user, group or survey. Two helpers classify integer codes: Mode for
 * timeline modes and the companion object for item types.
 */
package com.zalvaza.himabu.post.timeline

import android.content.Context
import android.content.Intent
import com.zalvaza.himabu.base.ErrorHandler
import com.zalvaza.himabu.base.IndexCallback
import com.zalvaza.himabu.base.VoidCallback
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.model.Survey
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.post.customview.SurveyView
import com.zalvaza.himabu.post.viewholder.PostItemViewHolder

interface TimelineContract {

    /**
     * Implementations must also satisfy VoidCallback and ErrorHandler, so the same view object can
     * be handed wherever either of those is expected.
     */
    interface TimelineView : VoidCallback, ErrorHandler {
        var mode: Int
        var user: User?
        var group: Group?
        var featuredPost: Post?
        var isOldestFirst: Boolean
        /**
         * This is the only read-only property here; callers cannot assign it, unlike the other
         * state properties.
         */
        val pinnedPost: Post?
        fun showMessage(message: String)
        fun startActivityForResult(intent: Intent, requestCode: Int)
        fun showEmptyState()
        fun showVipPlaceholder()
        /**
         * pinned, when given, is shown first above the posts.
         */
        fun showPosts(posts: List<Post>, pinned: Post?)
        fun addPosts(posts: List<Post>)
        /**
         * Omitting keepPosition passes false, so a two-argument call behaves the same as
         * insertPosts(posts, false).
         */
        fun insertPosts(posts: List<Post>, keepPosition: Boolean = false)
        fun removePost(post: Post)
        fun showCalls(posts: List<Post>)
        fun showConversation(post: Post)
        fun updateGroup(group: Group)
        fun showGroupDialog(group: Group)
        fun showNewPostPopup(reload: Boolean)
        fun hideNewPostPopup()
        fun startRefreshTimer()
    }

    /**
     * Extends IndexCallback, so a presenter can also be passed wherever that callback type is
     * expected.
     */
    interface TimelinePresenter : IndexCallback {
        fun onAttach(context: Context)

        fun onDestroy()

        fun isLoading(): Boolean

        fun setRefreshEnabled(enabled: Boolean)

        fun hasPendingChanges(): Boolean

        fun onPostSelected(post: Post)

        fun onPostItemClick(context: Context, post: Post, holder: PostItemViewHolder)

        fun onProfileClick(context: Context, post: Post)

        fun onSurveyChoice(context: Context, v: SurveyView, survey: Survey, choiceId: Long)

        fun canEdit(post: Post): Boolean

        fun onPostClick(context: Context, post: Post)

        fun onUserClick(context: Context, userId: Long?)

        fun showPostDialog(activity: androidx.fragment.app.FragmentActivity, post: Post, isComment: Boolean)

        fun showPostsDialog(
            fragmentManager: androidx.fragment.app.FragmentManager,
            postItems: List<Post>,
            selectedPosition: Int
        )

        fun openPostById(context: Context, postId: Long)

        fun openPostReply(context: Context, postId: Long, replyId: Long?)

        fun onDeleteClick(context: Context, post: Post)

        fun onLikeClick(context: Context, post: Post)

        fun onReplyClick(context: Context, post: Post)

        fun onReportClick(context: Context, post: Post)

        fun onShareClick(context: Context, post: Post)

        fun onGroupClick(context: Context, groupId: Long?)

        fun onPostLongClick(context: Context, post: Post)

        fun onCallClick(context: Context, post: Post)

        fun onRepostClick(context: Context, post: Post)

        /**
         * Sorts call timelines by popularity instead of newest first.
         */
        var popularOrder: Boolean
        fun loadPage(page: Int)
        fun checkNewPosts()
        fun showBanner(): Boolean
        fun isPostReportedMessageVisible(post: Post): Boolean
        fun onPostReportedMessageClick(post: Post)
        /**
         * Overloads the two-argument onLikeClick; this form also receives the item's view holder.
         */
        fun onLikeClick(context: Context, post: Post, holder: PostItemViewHolder)
        fun openConversation(context: Context, post: Post, focusReply: Boolean)
        fun openImages(context: Context, post: Post)
        fun showLikes(context: Context, post: Post)
        fun createPost(context: Context, groupId: Long?)
        fun createCall(context: Context, groupId: Long?)
        fun onFirstPostPromoteBannerClick(context: Context)
        fun onBlockClick(context: Context, post: Post)
        fun onChatClick(context: Context, post: Post)
        fun onCopyClick(context: Context, post: Post)
        fun onPinClick(context: Context, postId: Long, groupId: Long?)
        fun onDeletePinClick(context: Context)
        fun onResendClick(post: Post)
    }

    /**
     * Timeline modes 6, 7 and 8 list calls only.
     */
    object Mode {
        /**
         * The range is inclusive, so mode 6 and mode 8 give true, while 5 and 9 give false.
         */
        fun isCallTimeline(mode: Int): Boolean = mode in 6..8
    }

    /**
     * As a named companion, isMediaType is callable directly on the interface, as
     * TimelineContract.isMediaType(type).
     */
    companion object TYPE_CHECKER {
        fun isMediaType(type: Int): Boolean {
            // Accepts exactly the codes 6, 7 and 8, the same set that Mode.isCallTimeline accepts
            // for modes. For example, type 7 gives true and type 9 gives false.
            return type in listOf(6, 7, 8)
        }
    }
}
