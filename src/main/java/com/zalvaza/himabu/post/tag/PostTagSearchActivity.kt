/*
 * Shows a search bar in the toolbar and places a PostTagSearchFragment with the current query in
 * the container. Submitting a query or clearing the field swaps in a new fragment. The "keyword"
 * extra fills the bar when the menu is built. When a tag is chosen, its text is sent back as
 * "result_tag" with RESULT_OK and the activity closes.
 */
package com.zalvaza.himabu.post.tag

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.SearchView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity
import jp.bralevio.android.utils.view.color as getColor
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.hideKeyboard

class PostTagSearchActivity : BaseActivity(),
    SearchView.OnQueryTextListener,
    PostTagSearchFragment.OnTagSelectedListener {

    companion object {
        /**
         * The keyword is only stored here and is placed in the search bar once the options menu
         * exists.
         */
        fun createIntent(context: Context, keyword: String?): Intent {
            return Intent(context, PostTagSearchActivity::class.java)
                .putExtra("keyword", keyword)
        }

        /**
         * Reads the tag that onTagSelected put into the result Intent.
         */
        fun getResultTag(intent: Intent): String {
            return intent.getStringExtra("result_tag")
        }
    }

    private var keyword: String? = null
    private var searchView: SearchView? = null

    /**
     * Starts as "-", which is neither empty nor a trimmed search, so the first clear or submit
     * always counts as a change.
     */
    private var currentQuery: String = "-"
    override fun onQueryTextChange(newText: String): Boolean {
        // Only clearing the field reloads at once; other typing returns false and waits for a
        // submit. A second clear in a row does nothing.
        if (newText == "" && currentQuery != "") {
            currentQuery = ""
            showSearchResults("")
            hideKeyboard()
            return true
        } else {
            return false
        }
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        val trimmedQuery = query.trim()
        // A repeated submit is skipped once trimmed: "cat " after "cat" loads nothing new.
        if (currentQuery != trimmedQuery) {
            currentQuery = trimmedQuery
            showSearchResults(trimmedQuery)
            hideKeyboard()
            return true
        } else {
            return false
        }
    }

    override fun onTagSelected(tag: String) {
        val intent = Intent().putExtra("result_tag", tag)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    fun showSearchResults(query: String) {
        val transaction = supportFragmentManager.beginTransaction()
        // Replacing the fragment under the "result" tag, with no back stack, keeps one result list
        // at a time, so Back leaves the activity.
        transaction.replace(R.id.container, PostTagSearchFragment.newInstance(query), "result")
        transaction.commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        title = ""
        // The SearchView does not exist yet, so the keyword is kept for onCreateOptionsMenu.
        keyword = intent.getStringExtra("keyword")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search_text, menu)
        with(menu.findItem(R.id.search)) {
            // Expanding the item first makes its action view the live SearchView that is
            // configured below.
            expandActionView()
            searchView = actionView as SearchView
        }
        searchView?.run {
            setOnQueryTextListener(this@PostTagSearchActivity)
            // Lifts the default width cap so the field can span the toolbar.
            maxWidth = Int.MAX_VALUE
            clearFocus()

            val searchEditFrame = findViewById<LinearLayout>(R.id.search_edit_frame)
            (searchEditFrame.layoutParams as LinearLayout.LayoutParams).leftMargin = 0

            val searchEditText = findViewById<EditText>(R.id.search_src_text)
            searchEditText.setHintTextColor(searchEditText.getColor(R.color.text_3))
            searchEditText.hint = getString(R.string.post_tag_search_title)

            val searchButton = findViewById<ImageView>(R.id.search_button)
            searchButton.setImageDrawable(
                getTintedDrawable(this@PostTagSearchActivity, R.drawable.ic_search, R.color.ic_2)
            )

            val searchClose = findViewById<ImageView>(R.id.search_close_btn)
            searchClose.setImageDrawable(
                getTintedDrawable(this@PostTagSearchActivity, R.drawable.ic_close, R.color.ic_1)
            )

            // Submitting with true goes through onQueryTextSubmit, so the incoming keyword loads
            // results at once.
            setQuery(keyword, true)
        }
        return super.onCreateOptionsMenu(menu)
    }

}
