package com.zalvaza.himabu.media

import g.d.g0.g_2

/**
 * Failures of the screenshot notification are dropped silently.
 */
object SendErrorIgnorer : g_2<Throwable> {
    override fun accept(t: Throwable) {}
}
