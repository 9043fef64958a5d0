/*
 * Holds an optional list of user IDs to invite, null by default.
 */
package com.zalvaza.himabu.api.request

class GroupInviteRequest(
    val userIds: List<Long>? = null
)
