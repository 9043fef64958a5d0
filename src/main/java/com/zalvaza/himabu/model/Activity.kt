/*
 * A plain data model for one notification-feed event, unrelated to the Android Activity class.
 * Every constructor field has a default (zero or null), so an instance can be built with only the
 * fields a given event carries. The type string is meant to be compared against the companion
 * constants, which group the values into likes, reposts, replies, follows, group events, ID
 * checks, screenshots, call invites and news.
 */
package com.zalvaza.himabu.model

import com.zalvaza.himabu.model.realm.User

class Activity(
        val id: Long = 0L,
        val createdAt: Long = 0L,
        val type: String? = null,
        val user: User? = null,
        val fromPost: Post? = null,
        val toPost: Post? = null,
        val group: Group? = null,
        val followers: List<User>? = null,
        val fromPostIds: List<Long>? = null
) {
    companion object {
        const val TYPE_LIKE = "like"
        const val TYPE_REPOST = "repost"
        const val TYPE_REPLY = "reply"
        const val TYPE_FOLLOW = "follow"
        const val TYPE_FOLLOW_REQUEST = "follow_request"
        const val TYPE_FOLLOW_ACCEPTED = "follow_accepted"
        const val TYPE_GROUP_ACCEPTED = "group_accepted"
        const val TYPE_GROUP_INVITE = "group_invite"
        const val TYPE_GROUP_REQUEST = "group_request"
        const val TYPE_POPULAR_POST = "popular_post"
        const val TYPE_TODAY_NEWS = "today_news"
        /**
         * The constant name differs from its string value; comparisons use the value.
         */
        const val TYPE_REVIEW = "review_pending"
        const val TYPE_ID_CHECK_SUCCESS = "id_check_success"
        const val TYPE_ID_CHECK_FAILED = "id_check_failed"
        const val TYPE_ID_CHECK_CHECKING = "id_check_checking"
        const val TYPE_PROFILE_SCREENSHOT = "profile_screenshot"
        const val TYPE_CALL_INVITE = "conference_call_invite"
        const val TYPE_GROUP_OWNERSHIP = "group_ownership"
        const val TYPE_GROUP_PROMOTE = "group_promote"
        const val TYPE_GROUP_CREATED = "group_created"
    }
}
