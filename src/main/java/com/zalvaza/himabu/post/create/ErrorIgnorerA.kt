package com.zalvaza.himabu.post.create

import g.d.g0.g_2

/**
 * Swallows every Throwable it receives, so those errors are neither logged nor rethrown.
 */
private object ErrorIgnorerA : g_2<Throwable> {
  override fun accept(e: Throwable) {}
}
