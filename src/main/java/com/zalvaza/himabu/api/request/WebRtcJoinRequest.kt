/*
 * External user ID and level, both required non-null strings.
 */
package com.zalvaza.himabu.api.request

data class WebRtcJoinRequest(
    val externalUserId: String,
    val level: String
)
