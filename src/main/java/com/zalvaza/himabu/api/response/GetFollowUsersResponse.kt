package com.zalvaza.himabu.api.response

import com.zalvaza.himabu.model.realm.User

/**
 * Reply of HimabuApi.getUserFollowers and getUserFollowings: one page of users and the cursor of
 * the next page (null on the last).
 */
class GetFollowUsersResponse(
    val users: List<User>,
    val lastFollowId: Long?
)
