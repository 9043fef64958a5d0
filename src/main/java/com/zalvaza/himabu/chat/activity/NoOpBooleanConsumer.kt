package com.zalvaza.himabu.chat.activity

import g.d.g0.g_2

/**
 * 空操作消费者（布尔）：啥也不干。
 */
internal object NoOpBooleanConsumer : g_2<Boolean> {
    /**
     * Discards every value, null included; nothing is stored or passed on.
     */
    override fun accept(it: Boolean?) {
    }
}
