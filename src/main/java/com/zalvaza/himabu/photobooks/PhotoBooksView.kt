package com.zalvaza.himabu.photobooks

import com.zalvaza.himabu.api.response.PhotoBooksResponse.PhotoBook
import com.zalvaza.himabu.base.ErrorHandler
import com.zalvaza.himabu.base.VoidCallback

/**
 * Besides these, the presenter calls invoke (which hides loading), addDisposable and
 * showErrorDialog through the inherited interfaces.
 */
interface PhotoBooksView : VoidCallback, ErrorHandler {

    fun showPhotoBooks(items: List<PhotoBook>)

    fun showPhotoBooksDialog(position: Int)
}
