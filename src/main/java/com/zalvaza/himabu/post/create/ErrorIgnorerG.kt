/*
 * Throwable consumer that drops each reported error with no side effect.
 */
package com.zalvaza.himabu.post.create

import io.reactivex.functions.Consumer

private object ErrorIgnorerG : Consumer<Throwable> {
  override fun accept(e: Throwable) {}
}
