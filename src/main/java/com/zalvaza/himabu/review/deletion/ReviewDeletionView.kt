/*
 * Lists the calls the deletion presenter makes on its screen: row replacement or appending,
 * selection mirroring, menu refresh, and messages.
 */
package com.zalvaza.himabu.review.deletion

import com.zalvaza.himabu.base.ErrorHandler
import com.zalvaza.himabu.base.VoidCallback
import com.zalvaza.himabu.model.Review

interface ReviewDeletionView : VoidCallback, ErrorHandler {

    fun showMessage(message: String)
    /**
     * 削除対象のレビューを選択状態にする。
     */
    fun setSelectedItemIds(itemIds: List<Long>)
    fun appendReviews(items: List<Review>)
    fun showReviews(items: List<Review>)
    fun updateDeleteMenu()
    fun clearSelection()
}
