package com.zalvaza.himabu.model

/**
 * Keyword filter sent under "user" in user-list requests (SearchUsersRequest).
 */
data class SearchCriteria(
    val keyword: String
)
