/*
 * Function value that passes each UserWrapper it receives unchanged to
 * fragment.onSnsSharedUserClick.
 */
package com.zalvaza.himabu.post.timeline

import com.zalvaza.himabu.api.response.UserWrapper

internal class SnsSharedUserRef(private val fragment: TimelineFragment) : (UserWrapper) -> Unit {
    override fun invoke(it: UserWrapper) {
        fragment.onSnsSharedUserClick(it)
    }
}
