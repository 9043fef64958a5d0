package com.zalvaza.himabu.api.response

import com.zalvaza.himabu.model.realm.User

/**
 * Reply of the user profile calls (getUserProfile, getFreshUser, getUserFromQr,
 * getCallParticipant, generateUserQrCode). The account fields sit beside the user, not in it.
 */
class GetUserResponse(
    val user: User?,
    val uuid: String?,
    val email: String?,
    val emailConfirmed: Boolean?,
    val twitterId: String?,
    val lineConnected: Boolean,
    val pushNotification: Boolean?,
    val phoneOn: Boolean?,
    val vipUntil: Long?,
    val qrCode: String?,
    val blockingLimit: Int,
    val birthDate: String?
)
