/*
 * RxJava Consumer of nullable Boolean that ignores every value it receives.
 */
package com.zalvaza.himabu.chat.activity

import io.reactivex.functions.Consumer

/**
 * 空操作消费者（布尔）：啥也不干。
 */
internal object NoOpBooleanConsumer : Consumer<Boolean> {
    override fun accept(it: Boolean?) {
    }
}
