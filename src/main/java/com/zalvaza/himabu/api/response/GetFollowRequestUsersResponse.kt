package com.zalvaza.himabu.api.response

import com.zalvaza.himabu.model.realm.User

/**
 * Reply of HimabuApi.getUserFollowRequest: one page of users asking to follow and the timestamp
 * cursor of the next page (null on the last).
 */
class GetFollowRequestUsersResponse(
    val users: List<User>,
    val lastTimestamp: Long?
)
