/*
 * Retrofit interface that reads user activities from the Cassandra base URL as RxJava Singles.
 */
package com.zalvaza.himabu.api

import com.zalvaza.himabu.api.response.GetUserActivitiesResponse
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query

interface CassandraApi {
    /**
     * Retrofit leaves a null fromTimestamp out of the query string.
     */
    @GET("api/user_activities")
    fun getUserActivities(
        @Query("important") important: Boolean,
        @Query("from_timestamp") fromTimestamp: Long? = null,
        @Query("number") number: Int
    ): Single<GetUserActivitiesResponse>
}
