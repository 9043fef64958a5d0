package com.zalvaza.himabu.post.customview

import io.reactivex.functions.Consumer

/**
 * A [Consumer] that ignores an exception and does nothing in response to it.
 */
internal class ErrorIgnoringConsumer : Consumer<Throwable> {
  /**
   * Errors are dropped without any logging.
   */
  override fun accept(throwable: Throwable) {
    // NOP, Ignore
  }

  companion object {
    /**
     * It holds no state, so a single shared instance serves every subscription.
     */
    val instance = ErrorIgnoringConsumer()
  }
}
