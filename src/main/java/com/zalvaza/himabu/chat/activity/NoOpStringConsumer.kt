package com.zalvaza.himabu.chat.activity

import g.d.g0.g_2

/**
 * 空操作消费者（字符串）：啥也不干。
 */
internal object NoOpStringConsumer : g_2<String> {
    /**
     * Discards every string, null included; nothing is stored or passed on.
     */
    override fun accept(s: String?) {
    }
}
