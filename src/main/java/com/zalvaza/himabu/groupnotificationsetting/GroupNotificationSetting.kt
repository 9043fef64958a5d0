/*
 * One notification row: its mode, title text, and account-wide and per-group flags.
 */
package com.zalvaza.himabu.groupnotificationsetting

import androidx.annotation.StringRes

class GroupNotificationSetting(
    val mode: NotificationMode,
    @StringRes val titleRes: Int,
    var rootEnabled: Boolean,
    var groupEnabled: Boolean
)
