package com.zalvaza.himabu.api.twitter

/**
 * Reply of Twitter's friendships/show: the relationship between two users. Twitter's own
 * snake_case names.
 */
class GetFriendShipsResponse(
    val relationship: Relationship?
) {
    class Relationship(
        val target: Target?
    )

    /** The relationship seen from the target user's side. */
    class Target(
        /** True when the target user is followed by the source user. */
        val followed_by: Boolean?
    )
}
