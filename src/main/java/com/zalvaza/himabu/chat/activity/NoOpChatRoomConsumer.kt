/*
 * RxJava Consumer of GetChatRoomResponse that ignores each value, null included, reading no
 * response field.
 */
package com.zalvaza.himabu.chat.activity

import com.zalvaza.himabu.api.response.GetChatRoomResponse

import io.reactivex.functions.Consumer

/**
 * 空操作消费者（聊天室响应）：啥也不干。
 */
internal object NoOpChatRoomConsumer : Consumer<GetChatRoomResponse> {
    override fun accept(getChatRoomResponse: GetChatRoomResponse?) {
    }
}
