package com.zalvaza.himabu.chat.activity

import io.reactivex.functions.Consumer

/**
 * true 值检查消费者。
 * 确保收到的布尔值为 true，否则抛出异常。
 */
internal object TrueCheckConsumer : Consumer<Boolean> {
    /**
     * 接受并处理值。
     *
     * @param it 要检查的布尔值
     * @throws IllegalStateException 如果值为 false
     */
    override fun accept(it: Boolean) {
        // A false value throws IllegalStateException, so the caller receives an error.
        check(it)
    }
}
