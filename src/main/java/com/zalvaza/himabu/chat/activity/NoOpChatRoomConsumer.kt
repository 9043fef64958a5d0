package com.zalvaza.himabu.chat.activity

import com.zalvaza.himabu.api.response.GetChatRoomResponse

import g.d.g0.g_2

/**
 * 空操作消费者（聊天室响应）：啥也不干。
 */
internal object NoOpChatRoomConsumer : g_2<GetChatRoomResponse> {
    /**
     * Discards every response, null included; nothing is stored or passed on.
     */
    override fun accept(getChatRoomResponse: GetChatRoomResponse?) {
    }
}
