/*
 * Holds the fields of one push notification; each is nullable and defaults to null, so a payload
 * missing any key still builds.
 */
package com.zalvaza.himabu.fcm

import androidx.annotation.Keep

@Keep
class NotificationPayload(
    val title: String? = null,
    val message: String? = null,
    val type: String? = null,
    val area: String? = null,
    val roomId: Long? = null,
    val roomUrl: String? = null,
    val userId: Long? = null,
    val userIcon: String? = null,
    val notificationSound: String? = null,
    val opponentId: Long? = null,
    val postId: Long? = null,
    val repostPostId: Long? = null,
    val groupId: Long? = null,
    val mode: String? = null
)
