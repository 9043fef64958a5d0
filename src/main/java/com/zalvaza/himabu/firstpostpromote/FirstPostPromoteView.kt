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
     * Both permission requests take an action instead of acting at once; it runs only once the
     * permissions are granted.
     */
    fun requestVoiceCallPermission(doAfter: () -> Unit)
    fun requestVideoCallPermission(doAfter: () -> Unit)
    fun finish()
    fun showEmptyState()
    fun setLikeAllVisible(visible: Boolean)
    /**
     * Each alert, like this one, returns Single<Boolean> rather than a plain value, so callers
     * read the answer through that type.
     */
    fun showVideoCallVipAlert(): Single<Boolean>
    fun showBlockAlert(user: User): Single<Boolean>
    fun openGroup(group: Group)
    fun showActionMenu(actions: List<BottomSheetMenuDialog.ActionType>)
    fun showVideoCallJoinAlert(post: Post): Single<Boolean>
    fun showCallJoinAlert(post: Post): Single<Boolean>
    fun blockUser(user: User)
    fun updatePostItem(post: Post)
    fun startChat(post: Post)
    fun copyPostText(post: Post)
    fun sharePost(post: Post)
    fun showPostLikedMessage(): Single<Boolean>
    fun showMaintenanceDialog()
}
