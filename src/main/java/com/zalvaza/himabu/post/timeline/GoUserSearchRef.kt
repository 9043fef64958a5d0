package com.zalvaza.himabu.post.timeline

import com.zalvaza.himabu.navigation.Navigator

/**
 * Function value that forwards each call to navigator.openSearch.
 */
internal class GoUserSearchRef(private val navigator: Navigator) : () -> Unit {
    override fun invoke() {
        navigator.openSearch()
    }
}
