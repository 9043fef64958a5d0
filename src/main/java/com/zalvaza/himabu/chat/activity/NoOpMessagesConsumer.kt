package com.zalvaza.himabu.chat.activity

import com.zalvaza.himabu.api.response.GetMessagesResponse

import g.d.g0.g_2

/**
 * 空操作消费者（消息响应）：啥也不干。
 */
internal object NoOpMessagesConsumer : g_2<GetMessagesResponse> {
    /**
     * Discards every response, null included; nothing is stored or passed on.
     */
    override fun accept(getMessagesResponse: GetMessagesResponse?) {
    }
}
