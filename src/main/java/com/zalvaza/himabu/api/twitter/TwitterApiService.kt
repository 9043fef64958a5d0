/*
 * Declares two Retrofit calls to Twitter's v1.1 API: following a user by screen name, with the
 * follow flag true by default, and reading the relationship between two screen names.
 */
package com.zalvaza.himabu.api.twitter

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface TwitterApiService {
    @POST("/1.1/friendships/create.json")
    fun follow(@Query("screen_name") screenName: String, @Query("follow") follow: Boolean = true): Call<CreateFriendShipsResponse>

    @GET("/1.1/friendships/show.json")
    fun getFriendShips(@Query("source_screen_name") sourceScreenName: String, @Query("target_screen_name") targetScreenName: String): Call<GetFriendShipsResponse>
}
