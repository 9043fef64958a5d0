package com.zalvaza.himabu.api.response

import com.zalvaza.himabu.model.realm.User

/**
 * Reply of HimabuApi.getBlockedUsers: one page of blocked users, the cursor of the next page
 * (null on the last) and how many users are blocked in all.
 */
class GetBlockedUsersResponse(
    val users: List<User>,
    val lastId: Long?,
    val blockedCount: Int
)
