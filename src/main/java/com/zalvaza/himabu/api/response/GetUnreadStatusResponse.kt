package com.zalvaza.himabu.api.response

/**
 * Reply of HimabuApi.checkChatUnreadStatus and checkGroupUnreadStatus: whether the rooms (groups)
 * changed since from_time hold unread messages.
 */
class GetUnreadStatusResponse(
    val hasUnread: Boolean
)
