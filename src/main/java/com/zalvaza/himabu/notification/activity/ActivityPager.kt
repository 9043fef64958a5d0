/*
 * Abstracts paged loading of user activities: fetch the first page, then each following page, as
 * Singles.
 */
package com.zalvaza.himabu.notification.activity

import com.zalvaza.himabu.api.response.GetUserActivitiesResponse
import io.reactivex.Single

interface ActivityPager {
    fun nextPage(): Single<GetUserActivitiesResponse>
    fun firstPage(): Single<GetUserActivitiesResponse>
}
