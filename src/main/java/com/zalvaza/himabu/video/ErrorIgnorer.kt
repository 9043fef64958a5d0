package com.zalvaza.himabu.video

import g.d.g0.g_2

/**
 * Accepts every error and does nothing with it.
 */
internal object ErrorIgnorer: g_2<Throwable> {
  override fun accept(t: Throwable) {
  }
}
