package com.zalvaza.himabu.api.response

/**
 * Reply of HimabuApi.getHimaUsers: users who are free to chat now, newest first.
 */
class GetHimaUsersResponse(
    val himaUsers: List<UserWrapper>
)
