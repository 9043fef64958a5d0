/*
 * Declares the screen callbacks the activity list needs: showing grouped and raw activities,
 * opening a group or its invite, and refreshing.
 */
package com.zalvaza.himabu.notification.activity

import com.zalvaza.himabu.base.ErrorHandler
import com.zalvaza.himabu.base.VoidCallback
import com.zalvaza.himabu.model.Activity
import com.zalvaza.himabu.model.Group

interface ActivityView : ErrorHandler, VoidCallback {
    fun showActivities(grouped: List<Any>, activities: List<Activity>)
    fun openGroup(group: Group)
    fun showGroupInvite(group: Group)
    fun refresh()
}
