/*
 * Pairs a ranked user with their one-based position in the list.
 */
package com.zalvaza.himabu.search.ranking

import com.zalvaza.himabu.model.realm.User

data class RankingUser(val user: User, val rank: Int)
