/*
 * Loads the current user's reviews page by page using the last seen review id as a cursor, and
 * rejects selected reviews through the API. Every request runs on the io scheduler with results
 * delivered on the main thread, and each subscription is handed to the view through addDisposable.
 * After a successful deletion it clears the selection, reloads from page 0 and shows a
 * confirmation.
 */
package com.zalvaza.himabu.review.deletion

import android.view.View
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.api.HimabuApi
import com.zalvaza.himabu.interactor.AccountRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ReviewDeletionPresenter(private val account: AccountManager,
                              private val api: HimabuApi,
                              private val userInteractor: AccountRepository,
                              private val view: ReviewDeletionView) : ReviewDeletionContract {
    /**
     * Paging cursor: null requests the first page, otherwise the id of the last review received.
     */
    private var lastReviewId: Long? = null

    override fun onIndexChanged(page: Int) {
        // With no current user the view is invoked as a callback and no request is made.
        val user = account.currentUser ?: run {
            view()
            return
        }
        if (page == 0) {
            lastReviewId = null
        }
        val disposable = api.getUserReviews(user.id, lastReviewId, false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doFinally { view() }
                .subscribe({ response ->
                    val reviews = response.reviews
                    // For example, a page ending in review 71 makes the next request start after
                    // 71. An empty page keeps the old cursor.
                    lastReviewId = reviews.lastOrNull()?.id ?: lastReviewId
                    if (page == 0) {
                        view.showReviews(reviews)
                    } else {
                        view.appendReviews(reviews)
                    }
                }, { view.showErrorDialog(it) })
        view.addDisposable(disposable)
    }

    /**
     * Ids are stored before the menu refresh, because updateDeleteMenu reads the stored count.
     */
    fun onSelectedItemsChange(itemIds: List<Long>) {
        view.setSelectedItemIds(itemIds)
        view.updateDeleteMenu()
    }

    fun deleteReviews(relatedView: View, itemIds: List<Long>) {
        val disposable = api.updateReviews("reject", itemIds)
                .compose(userInteractor.applyAccount())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // Selection is cleared before the reload, so deleted ids do not stay selected.
                    view.clearSelection()
                    onIndexChanged(0)
                    val message = relatedView.resources.getString(R.string.review_deletion_deleted)
                    view.showMessage(message)
                }, { view.showErrorDialog(it) })
        view.addDisposable(disposable)
    }
}
