package com.zalvaza.himabu.api.response

/**
 * Reply of the notification setting calls: the account-wide settings
 * (getNotificationSettings) or one chat room's or group's (get/setChatRoom..., get/setGroup...).
 * A setting missing from the reply reads as off.
 */
class NotificationSettingsResponse(
    val setting: Setting?
) {
    class Setting(
        /** File name of the notification sound (SoundSettingActivity.Ringtone.fileName). */
        val notificationSound: String?,
        val notificationLike: Boolean,
        val notificationReply: Boolean,
        val notificationRepost: Boolean,
        val notificationFollow: Boolean,
        val notificationFollowRequest: Boolean,
        val notificationFollowAccept: Boolean,
        val notificationFollowerCreateGroup: Boolean,
        val notificationFollowerConferenceCall: Boolean,
        val notificationReview: Boolean,
        val notificationCallInvite: Boolean,
        val notificationFootprint: Boolean,
        val notificationDailySummary: Boolean,
        val notificationChat: Boolean,
        val notificationHimaNow: Boolean,
        val notificationGroupRequest: Boolean,
        val notificationGroupAccept: Boolean,
        val notificationGroupJoin: Boolean,
        val notificationGroupPost: Boolean,
        val notificationGroupInvite: Boolean,
        val notificationGroupConferenceCall: Boolean,
        val notificationGroupModerator: Boolean,
        val notificationProfileScreenshot: Boolean,
        val notificationLatestNews: Boolean,
        val notificationPopularPost: Boolean,
        /** VIP only: visits leave no footprint. */
        val vipInvisibleFootprintMode: Boolean,
        /** The "privacy_mode" setting: usage data is left out of analysis. */
        val privacyMode: Boolean
    )
}
