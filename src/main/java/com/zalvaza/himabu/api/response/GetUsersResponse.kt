package com.zalvaza.himabu.api.response

import com.zalvaza.himabu.model.realm.User

/**
 * Reply of the user list calls (search, recommended, ranking, group members...).
 */
class GetUsersResponse(
    val users: List<User>
)
