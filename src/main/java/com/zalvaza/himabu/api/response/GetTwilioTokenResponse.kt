package com.zalvaza.himabu.api.response

/**
 * Reply of HimabuApi.getTwilioToken. The app reads nothing from its body; only success or failure counts.
 */
class GetTwilioTokenResponse
