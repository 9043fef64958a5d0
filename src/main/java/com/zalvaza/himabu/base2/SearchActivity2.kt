/*
 * Base activity whose toolbar holds an expanded SearchView that forwards trimmed queries to the
 * subclass's onSearchQuery. Subclasses set the query length, live search, initial focus and hint
 * through hooks, which onCreateOptionsMenu reads while configuring the view. Both text listeners
 * compare against currentQuery so the same query is not sent twice in a row, and they record each
 * query they send.
 */
package com.zalvaza.himabu.base2

import android.os.Bundle
import android.text.InputFilter
import android.view.Menu
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.widget.SearchView
import com.bralevio.himabuThai.R
import jp.bralevio.android.utils.view.color as getColor
import jp.bralevio.android.utils.view.screenSize
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.hideKeyboard

abstract class SearchActivity2
    : BaseActivity(), SearchView.OnQueryTextListener {
    private var searchView: SearchView? = null
    // Starts as a dash rather than empty, so a first submit of an empty field still differs and is
    // sent, and clearing the field counts as a change.
    private var currentQuery = NO_QUERY

    abstract fun onSearchQuery(query: String)

    open fun maxQueryLength(): Int = DEFAULT_INPUT_LIMIT

    open fun isLiveSearchEnabled(): Boolean = false

    open fun startsUnfocused(): Boolean = false

    open fun getSearchHint(): String =
            getString(R.string.common_search_by_keyword)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_text)
        title = ""
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search_text, menu)
        menu.findItem(R.id.search).apply {
            expandActionView()
            searchView = (actionView as SearchView)
                .apply {
                    setOnQueryTextListener(this@SearchActivity2)
                    // Raises the SearchView's width cap to the screen width.
                    maxWidth = screenSize.x

                    if (startsUnfocused()) {
                        clearFocus()
                    }

                    findViewById<EditText>(R.id.search_src_text).apply {
                        // Input longer than maxQueryLength characters (20 by default) is cut off.
                        filters = arrayOf(InputFilter.LengthFilter(maxQueryLength()))
                        setHintTextColor(getColor(R.color.text_3))
                        hint = getSearchHint()
                    }

                    findViewById<ImageView>(R.id.search_button)
                        .setImageDrawable(getTintedDrawable(R.drawable.ic_search, R.color.ic_2))

                    findViewById<ImageView>(R.id.search_close_btn)
                        .setImageDrawable(getTintedDrawable(R.drawable.ic_close, R.color.ic_1))
                }
        }

        return super.onCreateOptionsMenu(menu)
    }

    // Example: with currentQuery "cat", submitting " cat " trims to "cat" and returns false
    // without searching; submitting "dog" searches and hides the keyboard.
    override fun onQueryTextSubmit(query: String): Boolean {
        val newQuery = query.trim()
        return when (newQuery != currentQuery) {
            false -> false
            true -> {
                currentQuery = newQuery
                onSearchQuery(newQuery)
                this@SearchActivity2.hideKeyboard()
                true
            }
        }
    }

    override fun onQueryTextChange(newText: String): Boolean {
        val newQuery = newText.trim()
        // Clearing the field always searches; other edits only search when live search is on
        val clearText = newText.isEmpty() && currentQuery.isNotEmpty()
        val allowLiveSearch = isLiveSearchEnabled()
        val shouldQuery = currentQuery != newQuery
        // Example: with live search off and currentQuery "cat", typing "cats" does nothing, but
        // emptying the field searches with "". Text made only of spaces is not empty, so it does
        // not count as clearing.
        val shouldSearch = clearText || (allowLiveSearch && shouldQuery)

        return when (shouldSearch) {
            false -> false
            true -> {
                currentQuery = newQuery
                onSearchQuery(newQuery)

                // The keyboard is hidden only for the clearing search; live searches leave it
                // open.
                if (!allowLiveSearch) {
                    this@SearchActivity2.hideKeyboard()
                }
                true
            }
        }
    }

    companion object {
        private const val DEFAULT_INPUT_LIMIT = 20
        private const val NO_QUERY = "-"
    }
}
