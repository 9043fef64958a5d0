/*
 * Error message, device type and version, all required strings.
 */
package com.zalvaza.himabu.api.request

data class WebRtcReportRequest(
    val errorMessage: String,
    val deviceType: String,
    val version: String
)
