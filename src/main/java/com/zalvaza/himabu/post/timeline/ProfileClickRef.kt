/*
 * Function value that passes each User it receives to fragment.onProfileClick.
 */
package com.zalvaza.himabu.post.timeline

import com.zalvaza.himabu.model.realm.User

internal class ProfileClickRef(private val fragment: TimelineFragment) : (User) -> Unit {
    override fun invoke(u: User) {
        fragment.onProfileClick(u)
    }
}
