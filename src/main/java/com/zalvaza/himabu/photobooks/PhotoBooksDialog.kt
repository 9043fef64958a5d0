/*
 * Swipeable dialog that pages through photo books, with one PhotoBookPageHolder per page.
 * newInstance packs the list as JSON, plus the start position, into the arguments. onViewCreated
 * parses them back, fills the pager and jumps to that position. Tapping a page background
 * dismisses the dialog.
 */
package com.zalvaza.himabu.photobooks

import android.os.Bundle
import android.view.View
import com.zalvaza.himabu.api.response.PhotoBooksResponse.PhotoBook
import com.zalvaza.himabu.base.fragment.BaseSwipeDialog
import com.zalvaza.himabu.util.JsonParser
import jp.bralevio.android.utils.view.BindingAdapter

class PhotoBooksDialog : BaseSwipeDialog() {

    override val pagerAdapter = BindingAdapter {
        PhotoBookPageHolder(imageLoader, ::dismiss)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val photoBooksJson = arguments!!.getString(PARAM_PHOTO_BOOKS)
        if (photoBooksJson != null) {
            // The JSON is parsed as an array and turned into a List for setItems. If the string is
            // absent, the pager stays empty.
            val photoBooks = JsonParser.fromJson(photoBooksJson, Array<PhotoBook>::class.java)
                .toList()
            pagerAdapter.setItems(photoBooks)
        }
        // A missing position reads as 0. For example, newInstance(books, 2) opens on the third
        // book.
        setCurrentItem(arguments!!.getInt(PARAM_POSITION))
    }

    companion object {

        private const val PARAM_PHOTO_BOOKS = "photo_books"

        private const val PARAM_POSITION = "position"

        fun newInstance(
            photoBooks: List<PhotoBook>,
            position: Int,
        ): PhotoBooksDialog {
            val dialog = PhotoBooksDialog()
            val arguments = Bundle()
            arguments.putString(PARAM_PHOTO_BOOKS, JsonParser.toJson(photoBooks))
            arguments.putInt(PARAM_POSITION, position)
            dialog.arguments = arguments
            return dialog
        }
    }
}
