package com.zalvaza.himabu.api

import com.zalvaza.himabu.api.response.ImageSearchResponse
import com.zalvaza.himabu.api.response.PhotoBooksResponse
import com.zalvaza.himabu.api.response.YoutubeResponse
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query
import java.util.HashMap

/**
 * Each endpoint's path starts with the name of the service it stands for (flickr, youtube, yahoo,
 * photo_books) and is resolved against HimabuConfig.externalApiUrl, so one configured host serves
 * them all.
 */
interface ExternalApi {

    /**
     * Callers pass format and nojsoncallback; Flickr returns bare JSON for ImageSearchResponse
     * only with format "json" and nojsoncallback 1.
     */
    @GET("flickr/services/rest/")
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

    /**
     * Only the parts named in part come back, so the default fills just the snippet.
     */
    @GET("youtube/v3/videos")
    fun getYoutubeItem(
        @Query("id") id: String,
        @Query("key") key: String,
        @Query("part") part: String = "snippet"
    ): Observable<YoutubeResponse>

    /**
     * The JSON reply is read as a flat map of String keys to Int values.
     */
    @GET("yahoo/KeyphraseService/V1/extract")
    fun getImportantWord(
        @Query("sentence") sentence: String,
        @Query("appid") appId: String,
        @Query("output") output: String = "json"
    ): Observable<HashMap<String,Int>>

    @GET("photo_books/photo_books.json")
    fun getPhotoBooks(): Observable<PhotoBooksResponse>
}
