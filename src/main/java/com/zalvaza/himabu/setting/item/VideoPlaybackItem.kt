/*
 * A switch row bound to the EditorState feature flag: toggling saves the new value, and refresh
 * reads it back. Title and icon are passed to SwitchBinder by position, and the switch is always
 * enabled.
 */
package com.zalvaza.himabu.setting.item

import android.content.Context
import com.zalvaza.himabu.setting.item.base.SwitchBinder
import com.zalvaza.himabu.video.EditorState

class VideoPlaybackItem(
    private val videoPlayback: EditorState,
    titleTextId: Int,
    iconId: Int
) : SwitchBinder(
    titleTextId,
    iconId
) {
    override fun onCheckedChanged(context: Context, checked: Boolean) {
        videoPlayback.saveFeatureEnabled(checked)
    }

    override fun refresh() {
        switchView?.isEnabled = true
        switchView?.isChecked = videoPlayback.isFeatureEnabled()
    }
}
