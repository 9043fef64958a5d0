package com.zalvaza.himabu.post.timeline

import com.zalvaza.himabu.navigation.Navigator

/**
 * Function value that forwards each call to navigator.openVip.
 */
internal class GoVipRef(private val navigator: Navigator) : () -> Unit {
    override fun invoke() {
        navigator.openVip()
    }
}
