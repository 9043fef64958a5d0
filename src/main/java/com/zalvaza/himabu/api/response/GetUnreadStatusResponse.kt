package com.zalvaza.himabu.api.response

/**
 * Reply of HimabuApi.checkChatUnreadStatus and checkGroupUnreadStatus. The app reads nothing from its body; only success or failure counts.
 */
class GetUnreadStatusResponse
