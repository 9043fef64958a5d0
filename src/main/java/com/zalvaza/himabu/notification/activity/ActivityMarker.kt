package com.zalvaza.himabu.notification.activity

import com.zalvaza.himabu.model.Activity

/**
 * Presenter of the activity list: row clicks and page loads.
 * */
interface ActivityMarker {
    fun onActivityClick(item: Activity)
    fun loadActivities(page: Int)
}
