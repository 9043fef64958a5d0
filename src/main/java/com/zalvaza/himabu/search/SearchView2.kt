/*
 * Callbacks SearchPresenter drives for loading, user lists, follow completion and errors.
 */
package com.zalvaza.himabu.search

import com.zalvaza.himabu.base.ErrorHandler
import com.zalvaza.himabu.model.realm.User

interface SearchView2 : ErrorHandler {
    fun showLoading()

    fun showUsers(users: List<User>)

    fun onFollowCompleted()
}
