/*
 * Shows the blocked-users list in a container and swaps in a new list fragment for each search
 * query, so every search starts a fresh list filtered by nickname.
 */
package com.zalvaza.himabu.block

import android.os.Bundle
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.SearchActivity2

class BlockingActivity : SearchActivity2() {
    override fun onSearchQuery(query: String) {
        // An empty query maps to a null keyword, so clearing the search brings back the unfiltered
        // blocked list.
        val fragment = if (query == "") BlockingFragment.newInstance(null)
        else BlockingFragment.newInstance(query)

        supportFragmentManager.beginTransaction().apply {
            replace(R.id.container, fragment, "result")
            commit()
        }
    }

    override fun getSearchHint(): String = getString(R.string.common_search_by_nickname)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        setTitle(R.string.blocking_users)

        supportFragmentManager.beginTransaction().apply {
            replace(R.id.container, BlockingFragment.newInstance(null))
            commit()
        }
    }
}
