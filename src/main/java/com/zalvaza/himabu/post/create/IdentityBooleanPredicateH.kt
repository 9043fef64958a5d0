/*
 * Boolean filter for Rx that keeps true values and drops false ones.
 */
package com.zalvaza.himabu.post.create

import io.reactivex.functions.Predicate

private object IdentityBooleanPredicateH : Predicate<Boolean> {
  override fun test(it: Boolean) = it
}
