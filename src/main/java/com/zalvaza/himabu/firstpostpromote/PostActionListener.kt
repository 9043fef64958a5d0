/*
 * Collects the callbacks for actions on posts: loading the list, likes including liking all,
 * reports, calls, replies, shares, reposts, survey votes and bottom-sheet menu choices.
 */
package com.zalvaza.himabu.firstpostpromote

import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.model.Survey
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.post.customview.SurveyView
import com.zalvaza.himabu.post.viewholder.PostItemViewHolder

interface PostActionListener {
    fun loadPosts()
    fun onActionSelected(actionType: BottomSheetMenuDialog.ActionType)
    fun onPostingRemoveClick(post: Post)
    /**
     * The PostItemViewHolder is passed along with the post so the implementer can reach the tapped
     * row.
     */
    fun onLikeClick(post: Post, viewHolder: PostItemViewHolder)
    fun onUserSelected(user: User)
    /**
     * Carries the SurveyView that fired the vote together with the survey and the chosen choice
     * id.
     */
    fun onSurveyVoted(source: SurveyView, survey: Survey, choiceId: Long)
    fun likeAllPosts()
    /**
     * Lets the host decide, per post, whether its reported message shows.
     */
    fun isPostReportedMessageVisible(post: Post): Boolean
    fun onPostReported()
    fun onOtherButtonClick(post: Post)
    fun onPostReportedMessageClick(post: Post)
    fun onCallClick(post: Post)
    fun onPostCreated(post: Post)
    fun onPostingResendClick(post: Post)
    fun onItemClick(post: Post)
    fun onReplyClick(post: Post)
    fun onShareClick(post: Post)
    fun onRepostClick(post: Post)
}
