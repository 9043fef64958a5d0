/*
 * Loads photo books for PhotoBooksView and passes item clicks back to it as dialog requests.
 */
package com.zalvaza.himabu.photobooks

import com.zalvaza.himabu.api.ExternalApi
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class PhotoBooksPresenter(
    private val view: PhotoBooksView,
    private val externalApi: ExternalApi,
) : PhotoBooksContract {

    fun onItemClick(position: Int) {
        view.showPhotoBooksDialog(position)
    }

    override fun onIndexChanged(index: Int) {
        // The fetch subscribes on the io scheduler and delivers results on the main thread.
        // doOnTerminate calls view.invoke after either success or error, and the disposable is
        // handed to the view.
        val disposable = externalApi.getPhotoBooks()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doOnTerminate { view.invoke() }
            .subscribe({ response ->
                view.showPhotoBooks(response.photoBooks)
            }, { error ->
                view.showErrorDialog(error)
            })
        view.addDisposable(disposable)
    }
}
