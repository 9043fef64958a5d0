package com.zalvaza.himabu.chat.activity

import g.d.g0.g_2

/**
 * 错误忽略消费者 A：空实现，忽略错误。
 */
internal object IgnoreErrorConsumerA : g_2<Throwable> {
    /**
     * Swallows every error, null included, so nothing is rethrown or reported.
     */
    override fun accept(e: Throwable?) {
    }
}
