/*
 * Data for one profile visit: visitor, visit time and record id.
 */
package com.zalvaza.himabu.model

import com.zalvaza.himabu.model.realm.User

class Footprint(
        val user: User? = null,
        val visitedAt: Long = 0L,
        val id: Long = 0L
)
