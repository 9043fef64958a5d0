/*
 * Posts a raw body to a caller-given full URL and reads the reply as one String.
 */
package com.zalvaza.himabu.api

import io.reactivex.Single
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

interface UploadVideoApi {

    @POST
    fun uploadVideo(
        @Url url: String,
        @Body body: RequestBody
    ): Single<String>
}
