/*
 * Swallows every throwable passed to it and does nothing with the error.
 */
package com.zalvaza.himabu.video

import io.reactivex.functions.Consumer

internal object ErrorIgnorer: Consumer<Throwable> {
  override fun accept(t: Throwable) {
  }
}
