/*
 * Hosts the photo book list. onCreate sets the container layout and the title, then replaces
 * R.id.container with a new PhotoBooksFragment tagged "photo_books_fragment".
 */
package com.zalvaza.himabu.photobooks

import android.os.Bundle
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity

class PhotoBooksActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        setTitle(R.string.photo_book_title)
        showPhotoBooksFragment()
    }

    private fun showPhotoBooksFragment() {
        val fragment = PhotoBooksFragment.newInstance()
        // This runs on every onCreate, so any fragment already in the container is swapped for a
        // fresh one.
        var transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, fragment, "photo_books_fragment")
        transaction.commit()
    }
}
