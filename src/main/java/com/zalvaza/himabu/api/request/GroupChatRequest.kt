/*
 * Holds an optional list of user IDs, null unless given.
 */
package com.zalvaza.himabu.api.request

class GroupChatRequest(
    val withUserIds: List<Long>? = null
)
