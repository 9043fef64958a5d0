package com.zalvaza.himabu.firstpostpromote

import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.model.Survey
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.post.customview.SurveyView
import com.zalvaza.himabu.post.viewholder.PostItemViewHolder

/**
 * Callbacks from the post list to its host. Each per-post action receives the Post it targets.
 */
interface PostActionListener {
    fun onRefreshed()
    fun onActionSelected(actionType: BottomSheetMenuDialog.ActionType)
    fun onPostLoaded(post: Post)
    fun bindPostViewHolder(post: Post, viewHolder: PostItemViewHolder)
    fun onUserSelected(user: User)
    /**
     * source is the SurveyView that was voted on, and choiceId names the picked choice.
     */
    fun onSurveyVoted(source: SurveyView, survey: Survey, choiceId: Long)
    fun onEmptyState()
    /**
     * Lets the host decide, per post, whether liking is allowed.
     */
    fun canLikePost(post: Post): Boolean
    fun onRetry()
    fun onLikePost(post: Post)
    fun onCommentPost(post: Post)
    fun onSharePost(post: Post)
    fun onReportPost(post: Post)
    fun onBlockUser(post: Post)
    fun onHidePost(post: Post)
    fun onMutePost(post: Post)
    fun onPinPost(post: Post)
    fun onDeletePost(post: Post)
}
