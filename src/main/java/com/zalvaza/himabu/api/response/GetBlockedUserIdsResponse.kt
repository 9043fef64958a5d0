package com.zalvaza.himabu.api.response

/**
 * Reply of HimabuApi.getBlockedUserIds: ids of every user the current user blocks.
 */
class GetBlockedUserIdsResponse(
    val blockIds: List<Long>
)
