/*
 * Function value that passes each CooldownActionDelegate it receives unchanged to
 * fragment.onSnsShareButtonClick, returning nothing.
 */
package com.zalvaza.himabu.post.timeline

import com.zalvaza.himabu.items.CooldownActionDelegate

internal class SnsShareButtonRef(private val fragment: TimelineFragment) : (CooldownActionDelegate) -> Unit {
    override fun invoke(it: CooldownActionDelegate) {
        fragment.onSnsShareButtonClick(it)
    }
}
