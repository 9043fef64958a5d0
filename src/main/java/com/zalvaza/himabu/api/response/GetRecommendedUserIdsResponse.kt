package com.zalvaza.himabu.api.response

/**
 * Reply of HimabuApi.getRecommendedUserIds: ids of all recommended users (JSON key user_id).
 */
class GetRecommendedUserIdsResponse(
    val userId: List<Long>
)
