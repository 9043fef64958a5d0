/*
 * Notification modes, each with the key sent to setNotificationEnable.
 */
package com.zalvaza.himabu.groupnotificationsetting

enum class NotificationMode(val key: String) {
    POST("group_post"),
    JOIN("group_join"),
    JOIN_REQUEST("group_request")
}
