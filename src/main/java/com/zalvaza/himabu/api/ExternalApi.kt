/*
 * Declares Retrofit calls to outside public services: a Flickr photo search, a YouTube video
 * lookup, a Yahoo keyphrase extraction and a fixed photo-book JSON file on S3. Each has an
 * absolute URL, so the Retrofit base URL does not apply to them. Each returns an RxJava Observable
 * whose body is converted by the Retrofit instance's converter.
 */
package com.zalvaza.himabu.api

import com.zalvaza.himabu.api.response.ImageSearchResponse
import com.zalvaza.himabu.api.response.PhotoBooksResponse
import com.zalvaza.himabu.api.response.YoutubeResponse
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query
import java.util.HashMap

interface ExternalApi {

    /**
     * Every parameter is required and sent as its own query key, so callers pass Flickr's method
     * name, format and flag values themselves.
     */
    @GET("https://api.flickr.com/services/rest/")
    fun getImageSearchItems(
        @Query("method") method: String,
        @Query("api_key") apiKey: String,
        @Query("text") text: String,
        @Query("sort") sort: String,
        @Query("per_page") perPage: Int,
        @Query("page") page: Int,
        @Query("privacy_filter") privacyFilter: Int,
        @Query("safe_search") safeSearch: Int,
        @Query("format") format: String,
        @Query("nojsoncallback") nojsoncallback: Int
    ): Observable<ImageSearchResponse>

    @GET("https://www.googleapis.com/youtube/v3/videos")
    fun getYoutubeItem(
        @Query("id") id: String,
        @Query("key") key: String,
        @Query("part") part: String = "snippet"
    ): Observable<YoutubeResponse>

    @GET("https://jlp.yahooapis.jp/KeyphraseService/V1/extract")
    fun getImportantWord(
        @Query("sentence") sentence: String,
        @Query("appid") appId: String,
        @Query("output") output: String = "json"
    ): Observable<HashMap<String,Int>>

    @GET("https://s3-ap-northeast-1.amazonaws.com/himabu/photo_books/photo_books.json")
    fun getPhotoBooks(): Observable<PhotoBooksResponse>
}
