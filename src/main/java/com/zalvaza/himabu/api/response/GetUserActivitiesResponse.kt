package com.zalvaza.himabu.api.response

import com.zalvaza.himabu.model.Activity

/**
 * Reply of HimabuApi.getUserActivities and CassandraApi.getUserActivities: one page of
 * notifications and the timestamp cursor of the next page (null on the last).
 */
class GetUserActivitiesResponse(
    val activities: List<Activity>,
    val lastTimestamp: Long?
)
