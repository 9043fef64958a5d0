package com.zalvaza.himabu.media

import g.d.g0.g_2

/**
 * Errors from the page-change stream are dropped without any report.
 */
object PagerErrorIgnorer : g_2<Throwable> {
    override fun accept(t: Throwable) {}
}
