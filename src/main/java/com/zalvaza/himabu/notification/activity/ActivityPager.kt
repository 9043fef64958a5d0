package com.zalvaza.himabu.notification.activity

import com.zalvaza.himabu.api.response.GetUserActivitiesResponse
import g.d.k_2

/**
 * Callers use firstPage to restart paging and nextPage to continue from the last page.
 */
interface ActivityPager {
    fun nextPage(): k_2<GetUserActivitiesResponse>
    fun firstPage(): k_2<GetUserActivitiesResponse>
}
