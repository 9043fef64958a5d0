/*
 * Pages through the user's activities from the API in batches of 50, using a timestamp cursor from
 * each successful response so that nextPage resumes where the last page ended; firstPage restarts
 * with a null cursor.
 */
package com.zalvaza.himabu.notification.activity

import com.zalvaza.himabu.api.CassandraApi
import com.zalvaza.himabu.api.response.GetUserActivitiesResponse
import io.reactivex.Single

class CassandraActivitySource(
    private val api: CassandraApi,
    private val unreadOnly: Boolean
) : ActivityPager {

    @Volatile private var lastTimestamp: Long? = null

    override fun nextPage(): Single<GetUserActivitiesResponse> {
        return fetchPage(lastTimestamp)
    }

    override fun firstPage(): Single<GetUserActivitiesResponse> {
        return fetchPage(null)
    }

    private fun fetchPage(timestamp: Long?): Single<GetUserActivitiesResponse> {
        return api.getUserActivities(unreadOnly, timestamp, 50)
                .doOnSuccess {
                    // The cursor is updated only on success, so a failed fetch leaves it
                    // unchanged.
                    lastTimestamp = it.lastTimestamp
                }
    }

    companion object
}
