/*
 * Contract the presenter uses to hand its loaded users to the view.
 */
package com.zalvaza.himabu.follow.recommend

import com.zalvaza.himabu.base.ErrorHandler
import com.zalvaza.himabu.model.realm.User

interface RecommendedUserView : ErrorHandler {
    fun updateItems(users: List<User>)
}
