package com.zalvaza.himabu.post.create

import g.d.g0.j_2

/**
 * Returns the flag unchanged: true maps to true and false to false.
 */
private object IdentityBooleanPredicateH : j_2<Boolean> {
  override fun a(it: Boolean) = it
}
