/*
 * Login fields for a provider: key, consumer pair, token pair, all nullable.
 */
package com.zalvaza.himabu.api.request

class LoginSnsUserRequest(
    val apiKey: String? = null,
    val provider: String? = null,
    val consumerKey: String? = null,
    val consumerSecret: String? = null,
    val accessToken: String? = null,
    val accessTokenSecret: String? = null
)
