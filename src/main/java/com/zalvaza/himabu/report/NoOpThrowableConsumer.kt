package com.zalvaza.himabu.report

import g.d.g0.g_2

/**
 * Accepts every Throwable and ignores it, so the error is dropped without logging.
 */
internal object NoOpThrowableConsumer : g_2<Throwable> {
    override fun accept(throwable: Throwable) {}
}
