package com.zalvaza.himabu.util

import android.view.Menu
import android.view.MenuItem
import jp.bralevio.android.utils.view.onThrottledItemClick

/**
 * Adds an item titled [title] shown as [showAsAction] (a MenuItem.SHOW_AS_ACTION_* value) whose
 * clicks run [onClick], throttled so a double tap runs it once. Returns the item, e.g. to set its
 * icon.
 */
fun Menu.addMenuItem(
    title: CharSequence,
    showAsAction: Int = MenuItem.SHOW_AS_ACTION_NEVER,
    onClick: () -> Unit
): MenuItem = add(title).apply {
    setShowAsAction(showAsAction)
    onThrottledItemClick(onClick)
}
