/*
 * Screen-side operations the deletion presenter calls to show, append or remove posts, reset the
 * selection, and report messages or errors.
 */
package com.zalvaza.himabu.post.deletion

import com.zalvaza.himabu.base.ErrorHandler
import com.zalvaza.himabu.base.VoidCallback
import com.zalvaza.himabu.model.Post

interface PostDeletionView : VoidCallback, ErrorHandler {
    fun showMessage(message: String)
    fun removeDeletedPostIds(itemIds: List<Long>)
    fun appendPosts(posts: List<Post>)
    fun showPosts(posts: List<Post>)
    fun clearSelection()
    fun onDeleteCompleted()
}
