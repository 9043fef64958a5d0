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

/**
 * Groups the view and presenter roles of the timeline screen so both sides agree on one set of
 * calls.
 */
interface TimelineContract {

    /**
     * Screen side of the timeline; it also receives plain callbacks and errors through the
     * inherited interfaces.
     */
    interface TimelineView : VoidCallback, ErrorHandler {
        fun showMessage(message: String)

        fun reloadPosts()

        fun startActivityForResult(intent: Intent, requestCode: Int)

        fun setLoading(active: Boolean)

        fun showEmptyState()

        fun showGroup(group: Group)

        fun hideProgress()

        fun showPosts(posts: List<Post>)

        fun appendPosts(posts: List<Post>)

        /**
         * shouldScroll defaults to false, so a caller must ask explicitly for the list to move to
         * the new top posts.
         */
        fun addPostsToTop(posts: List<Post>, shouldScroll: Boolean = false)

        /**
         * Replaces the whole list; the featured post is optional and defaults to null.
         */
        fun resetPosts(posts: List<Post>, featuredPost: Post? = null)

        fun removePost(post: Post)

        fun showGroupInfo(group: Group)

        fun hasMorePosts(): Boolean

        fun getFeaturedPost(): Post?

        fun getLatestPost(): Post?

        fun getCurrentUser(): User?

        fun getPostCount(): Int

        fun getGroup(): Group?
    }

    /**
     * Logic side of the timeline; it also receives index callbacks through IndexCallback.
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

        fun showPostDialog(activity: androidx.fragment.app.b, post: Post, isComment: Boolean)

        /**
         * selectedPosition is an index into postItems.
         */
        fun showPostsDialog(
            fragmentManager: androidx.fragment.app.g_2,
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

        fun onOtherButtonClick(context: Context, post: Post)

        fun onRepostClick(context: Context, post: Post)

        fun sharePost(context: Context, fragmentManager: androidx.fragment.app.g_2, post: Post)
    }

    /**
     * The named companion lets callers use TimelineContract.isMediaType without implementing
     * either interface.
     */
    companion object TYPE_CHECKER {
        /**
         * Only the type codes 6, 7 and 8 return true; every other value, including zero and
         * negatives, returns false.
         */
        fun isMediaType(type: Int): Boolean {
            return type in listOf(6, 7, 8)
        }
    }
}
