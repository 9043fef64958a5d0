package com.zalvaza.himabu.api.response

/**
 * Reply of HimabuApi.getTimestamp: the server time in seconds, which signed requests include,
 * and the client's IP address as the server sees it.
 */
class GetUserTimestampResponse(
    val time: Long,
    val ipAddress: String
)
