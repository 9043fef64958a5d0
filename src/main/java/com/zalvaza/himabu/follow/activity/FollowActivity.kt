/*
 * Shows a FollowFragment in R.id.container and, on each search query, swaps in a fresh
 * FollowFragment filtered by that keyword. Args read from the intent pass owner through as
 * isFollowing and use showMenu both to allow the options menu and, inverted, to force a refresh.
 */
package com.zalvaza.himabu.follow.activity

import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.SearchActivity2
import com.zalvaza.himabu.follow.fragment.FollowFragment
import com.zalvaza.himabu.util.getArgs
import com.zalvaza.himabu.util.putArgs as setArgs
import kotlinx.android.parcel.Parcelize

class FollowActivity : SearchActivity2() {

    @Parcelize
    data class Args(
        val owner: Boolean,
        val showMenu: Boolean
    ) : Parcelable

    /**
     * Lazy, so the intent is read on first use; the !! throws if the intent is null.
     */
    private val args by lazy { intent!!.getArgs<Args>() }
    /**
     * Built once; isFromNotification is always true and isForceRefresh is the inverse of showMenu,
     * e.g. showMenu = false gives a forced refresh.
     */
    private val rootFragment by lazy {
        FollowFragment().apply {
            setArgs(
                FollowFragment.Args(
                    isFollowing = args.owner,
                    isFromNotification = true,
                    isForceRefresh = !args.showMenu)
            )
        }
    }

    override fun getSearchHint() = getString(R.string.common_search_by_nickname)

    /**
     * Each query replaces whatever fragment is in the container, with no back stack entry, and
     * leaves the other FollowFragment.Args fields at their defaults.
     */
    override fun onSearchQuery(query: String) {
        FollowFragment()
            .apply { setArgs(FollowFragment.Args(isFollowing = args.owner, searchKeyword = query)) }
            .let {
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.container, it)
            }
            .commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        setTitle(R.string.common_following_list)
        // Replace runs on every onCreate, so after recreation a restored fragment is swapped for
        // rootFragment.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container, rootFragment)
            .commit()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning false keeps the options menu from showing when showMenu is false.
        return if (args.showMenu) {
            super.onCreateOptionsMenu(menu)
        } else {
            false
        }
    }
}
