package com.zalvaza.himabu.group

import com.bralevio.himabuThai.R
import com.zalvaza.himabu.groupnotificationsetting.GroupNotificationSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Test

/** H9 a member's notification settings for one group: a row toggled is saved to the server when the screen is left. */
class GroupNotificationSettingsJobTest : GroupJobTest() {

    @Test
    fun aToggledSettingIsSavedForThatGroup() {
        val owner = user("Owner")
        signIn("Ploy")
        val club = group(owner, "Chess club") { memberIds += me.id }
        groupMenu(openGroup(club), R.string.group_menu_notification)
        val settings = opened(GroupNotificationSettingsActivity::class.java)
        val activity = settings.get()
        tapText(activity.window.decorView, activity.getString(R.string.notification_when_group_new_post_detail))
        settings.pause()
        awaitUntil { server.groupState.notificationSettings[club.id to me.id]?.get("notification_group_post") == false }
        assertEquals(true, server.groupState.notificationSettings[club.id to me.id]?.get("notification_group_join"))
    }
}
