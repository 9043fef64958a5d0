package com.zalvaza.himabu.report

import g.d.g0.g_2

/**
 * Accepts every Boolean and ignores it, for callers that need a consumer but have no use for the
 * value.
 */
internal object NoOpBooleanConsumer : g_2<Boolean> {
    override fun accept(value: Boolean) {}
}
