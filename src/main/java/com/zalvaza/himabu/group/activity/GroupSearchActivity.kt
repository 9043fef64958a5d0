/*
 * Hosts a group search fragment and passes each search query to it, capped at 50 characters.
 */
package com.zalvaza.himabu.group.activity

import android.os.Bundle
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.SearchActivity2
import com.zalvaza.himabu.group.fragment.GroupSearchFragment

class GroupSearchActivity : SearchActivity2() {

    private var searchFragment: GroupSearchFragment? = null

    override fun onSearchQuery(query: String) {
        // take(50) keeps the first 50 characters, so a 60-character query is cut to 50 and shorter
        // ones pass unchanged.
        searchFragment?.setSearchQuery(query.take(50))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        val fragment = GroupSearchFragment()
        searchFragment = fragment
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.container, fragment)
            commit()
        }
    }


    override fun isLiveSearchEnabled(): Boolean = true

    override fun startsUnfocused(): Boolean = true
}
