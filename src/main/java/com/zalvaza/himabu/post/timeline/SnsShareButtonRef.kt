package com.zalvaza.himabu.post.timeline

import com.zalvaza.himabu.common.binding.CooldownActionBinding

/**
 * Passes the clicked binding unchanged to onSnsShareButtonClick.
 */
internal class SnsShareButtonRef(private val fragment: TimelineFragment) : (CooldownActionBinding) -> Unit {
    override fun invoke(it: CooldownActionBinding) {
        fragment.onSnsShareButtonClick(it)
    }
}
