/*
 * Loads user activities from the API one page at a time, and remembers the last page that loaded
 * successfully so that nextPage continues after it.
 */
package com.zalvaza.himabu.notification.activity

import com.zalvaza.himabu.api.HimabuApi
import com.zalvaza.himabu.api.response.GetUserActivitiesResponse
import io.reactivex.Single

class UserActivityPager(private val api: HimabuApi, private val unread: Boolean): ActivityPager {
    @Volatile
    private var lastPage: Int? = null

    override fun nextPage(): Single<GetUserActivitiesResponse> {
        // Starts at 0 when nothing has loaded yet; after page 2 succeeds this is 3, and a failed
        // load leaves lastPage unchanged, so the same page is asked for again.
        val nextPage = lastPage?.let { it + 1 } ?: 0

        return loadPage(nextPage)
    }

    override fun firstPage(): Single<GetUserActivitiesResponse> {
        return loadPage(0)
    }

    private fun loadPage(page: Int): Single<GetUserActivitiesResponse> {
        return api.getUserActivities(page, !unread, unread)
                .doOnSuccess { lastPage = page }
    }
}
