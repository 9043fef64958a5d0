package com.zalvaza.himabu.api.response

import com.zalvaza.himabu.model.realm.User

/**
 * A user entry of a list reply (hima users, SNS-shared users); id is the entry's own id, used as
 * the paging cursor, and user may be missing.
 */
class UserWrapper(
    val id: Long = 0,
    val user: User? = null
)
