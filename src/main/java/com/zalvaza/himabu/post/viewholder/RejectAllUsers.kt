/*
 * A user predicate that answers false for every user.
 */
package com.zalvaza.himabu.post.viewholder

import com.zalvaza.himabu.model.realm.User

internal object RejectAllUsers : (User) -> Boolean {

    override fun invoke(user: User): Boolean = false

}
