/*
 * Shared RxJava Consumer that drops each Throwable it receives, null included.
 */
package com.zalvaza.himabu.chat.activity

import io.reactivex.functions.Consumer

/**
 * 错误忽略消费者 H：空实现，忽略错误。
 */
internal object IgnoreErrorConsumerH : Consumer<Throwable> {
    override fun accept(e: Throwable?) {
    }
}
