package com.zalvaza.himabu.firstpostpromote

import com.zalvaza.himabu.base.ErrorHandler
import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.model.realm.User
import io.reactivex.Single

/**
 * Screen contract. Failures are reported through the inherited ErrorHandler.
 */
interface FirstPostPromoteView : ErrorHandler {
    fun showMessage(message: String)
    fun showPosts(posts: List<Post>)
    /**
     * Both runOn methods take an action instead of acting at once.
     */
    fun runOnLoaded(action: () -> Unit)
    fun runOnRefresh(action: () -> Unit)
    fun finish()
    fun showEmptyState()
    fun setLikeAllVisible(visible: Boolean)
    /**
     * Each state query, like this one, returns Single<Boolean> rather than a plain value, so callers
     * read the answer through that type.
     */
    fun isLikeAllEnabled(): Single<Boolean>
    fun isFollowingUser(user: User): Single<Boolean>
    fun openGroup(group: Group)
    fun showActionMenu(actions: List<BottomSheetMenuDialog.ActionType>)
    fun isPostLiked(post: Post): Single<Boolean>
    fun isPostPinned(post: Post): Single<Boolean>
    fun blockUser(user: User)
    fun hidePostAction(post: Post)
    fun reportPost(post: Post)
    fun deletePost(post: Post)
    fun sharePost(post: Post)
    fun isLoading(): Single<Boolean>
}
