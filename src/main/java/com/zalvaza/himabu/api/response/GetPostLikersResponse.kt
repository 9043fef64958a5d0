package com.zalvaza.himabu.api.response

import com.zalvaza.himabu.model.realm.User

/**
 * Reply of HimabuApi.getPostLikers: one page of users who liked the post and the cursor of the
 * next page (null on the last).
 */
class GetPostLikersResponse(
    val users: List<User>,
    val lastId: Long?
)
