/*
 * RxJava Consumer of GetMessagesResponse that discards each response, null included, reading none
 * of its fields.
 */
package com.zalvaza.himabu.chat.activity

import com.zalvaza.himabu.api.response.GetMessagesResponse

import io.reactivex.functions.Consumer

/**
 * 空操作消费者（消息响应）：啥也不干。
 */
internal object NoOpMessagesConsumer : Consumer<GetMessagesResponse> {
    override fun accept(getMessagesResponse: GetMessagesResponse?) {
    }
}
