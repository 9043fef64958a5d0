/*
 * Wraps one optional SearchCriteria under the name user.
 */
package com.zalvaza.himabu.api.request

import com.zalvaza.himabu.model.SearchCriteria

class SearchUsersRequest(
    val user: SearchCriteria? = null
)
