package com.zalvaza.himabu.api.response

/**
 * Reply of HimabuApi.getSocialSharedUsers and getGroupSocialSharedUsers: users who shared the app
 * (or group) on the SNS.
 */
class GetSocialShareUsersResponse(
    val socialSharedUsers: List<UserWrapper>
)
