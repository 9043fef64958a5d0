package com.zalvaza.himabu.api.interceptor

import com.zalvaza.himabu.HimabuConfig
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends requests for the hosts the code names in full (the settings and WebRTC services, Flickr,
 * YouTube, the keyphrase and photo-book URLs, ...) to the server that the outsideUrl setting of
 * [HimabuConfig] names, as <outsideUrl><host>/<path>. Requests to the configured hosts of
 * [HimabuConfig] pass unchanged, and so does everything when outsideUrl is empty.
 */
class OutsideHostInterceptor(private val config: HimabuConfig) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val local = localUrl(config, request.url) ?: return chain.proceed(request)
        return chain.proceed(request.newBuilder().url(local).build())
    }

    companion object {

        /** [url] as the outsideUrl setting maps it, for callers outside OkHttp. */
        @JvmStatic
        fun localUrl(url: String): String {
            val httpUrl = url.toHttpUrlOrNull() ?: return url
            return localUrl(HimabuConfig.create(), httpUrl)?.toString() ?: url
        }

        private fun localUrl(config: HimabuConfig, url: HttpUrl): HttpUrl? {
            if (config.outsideUrl.isEmpty()) return null
            val outside = config.outsideUrl.toHttpUrl()
            val own = listOf(config.baseUrl, config.cassandraUrl, config.externalApiUrl, config.blogUrl, config.outsideUrl)
                .mapNotNull { it.toHttpUrlOrNull() }
            if (own.any { it.host == url.host && it.port == url.port }) return null
            return outside.newBuilder()
                .addPathSegment(url.host)
                .addEncodedPathSegments(url.encodedPath.removePrefix("/"))
                .encodedQuery(url.encodedQuery)
                .build()
        }
    }
}
