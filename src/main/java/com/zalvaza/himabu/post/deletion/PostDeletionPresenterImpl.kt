/*
 * Loads the user's own posts page by page and deletes chosen posts through the API, pushing
 * results to PostDeletionView. Requests run on the io scheduler and results arrive on the main
 * thread. Each subscription is handed to the view for disposal.
 */
package com.zalvaza.himabu.post.deletion

import android.content.res.Resources
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.api.HimabuApi
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class PostDeletionPresenterImpl(
        private val resources: Resources,
        private val api: HimabuApi,
        private val view: PostDeletionView
) : PostDeletionPresenter {

    /**
     * Paging cursor: the id of the last post received, or null to start from the first page.
     */
    private var lastPostId: Long? = null

    override fun onIndexChanged(index: Int) {
        // Index 0 restarts paging and replaces the list; other indexes append.
        if (index == 0) lastPostId = null
        val disposable = api.getMyPosts(lastPostId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doAfterTerminate { view() }
                .subscribe({
                    val items = it.posts
                    // An empty page keeps the old cursor, so the next call asks from the same
                    // point again.
                    lastPostId = items.lastOrNull()?.id ?: lastPostId
                    if (index == 0) view.showPosts(items) else view.appendPosts(items)
                }, {
                    view.showError(it)
                })
        view.addDisposable(disposable)
    }

    fun onItemsDeleted(itemIds: List<Long>) {
        view.removeDeletedPostIds(itemIds)
        view.clearSelection()
    }

    fun deletePosts(itemIds: List<Long>) {
        val disposable = api.removePosts(itemIds)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    view.onDeleteCompleted()
                    // After a successful delete, the list reloads from the first page instead of
                    // removing rows locally.
                    onIndexChanged(0)
                    view.showMessage(resources.getString(R.string.post_deletion_deleted))
                }, {
                    view.showError(it)
                })
        view.addDisposable(disposable)
    }
}
