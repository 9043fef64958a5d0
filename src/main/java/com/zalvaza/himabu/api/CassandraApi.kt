package com.zalvaza.himabu.api

import com.zalvaza.himabu.api.response.GetUserActivitiesResponse
import g.d.k_2
import p.x.f_2
import p.x.s

interface CassandraApi {
    /**
     * Resolved against config.cassandraUrl. fromTimestamp defaults to null so callers may leave it
     * out.
     */
    @f_2("api/user_activities")
    fun getUserActivities(
        @s("important") important: Boolean,
        @s("from_timestamp") fromTimestamp: Long? = null,
        @s("number") number: Int
    ): k_2<GetUserActivitiesResponse>
}
