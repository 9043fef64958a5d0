/*
 * Wraps a User that may be null, so absence can be passed.
 */
package com.zalvaza.himabu.event

import com.zalvaza.himabu.model.realm.User

class UserHolder(val user: User?)
