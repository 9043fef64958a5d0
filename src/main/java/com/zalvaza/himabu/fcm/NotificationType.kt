/*
 * Lists the notification kinds, from server-sent types to local actions and calls, in one fixed
 * set.
 */
package com.zalvaza.himabu.fcm

/**
 * Declaration order fixes each entry's ordinal, so inserting an entry shifts the ordinals of all
 * entries after it.
 */
enum class NotificationType {
    UNKNOWN,
    MESSAGE,
    GROUP,
    GROUP_MEMBER,
    GROUP_INFO,
    GROUP_REQUEST,
    POST,
    REPLY,
    CALL,
    MISSED_CALL,
    INVITE_CALL,
    LIKE,
    FOLLOW,
    FOLLOW_REQUEST,
    FOLLOW_ACCEPTED,
    ACTIVITY,
    ACTIVITY_IMPORTANT,
    WAKEUP,
    REVIEW,
    TIMELINE,
    GROUP_LIST,
    DISCOVER,
    VIP,
    REPOST,

    // local actions
    LOCAL_ACTION_DISCOVER,
    LOCAL_ACTION_FOLLOWING_TIMELINE,
    LOCAL_ACTION_GROUP,

    WEBRTC_CALL,

    FOOTPRINT,
    HIMA_FOLLOWER,
    ID_CARD_CHECK;
}
