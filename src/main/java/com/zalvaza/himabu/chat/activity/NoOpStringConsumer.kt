/*
 * RxJava Consumer of nullable String whose accept ignores the value entirely.
 */
package com.zalvaza.himabu.chat.activity

import io.reactivex.functions.Consumer

/**
 * 空操作消费者（字符串）：啥也不干。
 */
internal object NoOpStringConsumer : Consumer<String> {
    override fun accept(s: String?) {
    }
}
