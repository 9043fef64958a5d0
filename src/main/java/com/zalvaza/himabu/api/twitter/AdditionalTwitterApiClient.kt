/*
 * Wraps the SDK's API client for one session and builds TwitterApiService from it, so the added
 * endpoints share that session.
 */
package com.zalvaza.himabu.api.twitter

import com.twitter.sdk.android.core.TwitterApiClient
import com.twitter.sdk.android.core.TwitterSession

class AdditionalTwitterApiClient(session: TwitterSession) : TwitterApiClient(session) {
    val service: TwitterApiService = getService(TwitterApiService::class.java)
}
