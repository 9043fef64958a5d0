package com.zalvaza.himabu.api.twitter

/**
 * Reply of Twitter's friendships/create: the user followed. Twitter's own snake_case names.
 */
class CreateFriendShipsResponse(
    /** True once the session's user follows the target. */
    val following: Boolean
)
