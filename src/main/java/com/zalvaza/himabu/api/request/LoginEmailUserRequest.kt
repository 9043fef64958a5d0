/*
 * API key, email, password and uuid for login, each optional.
 */
package com.zalvaza.himabu.api.request

class LoginEmailUserRequest(
    val apiKey: String? = null,
    val email: String? = null,
    val password: String? = null,
    val uuid: String? = null
)
