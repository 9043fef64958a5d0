package com.zalvaza.himabu.api.response

import com.zalvaza.himabu.model.realm.ChatRoom

/**
 * Reply of HimabuApi.getChatRoom; ChatRoomRepository also wraps a stored room in it.
 */
class GetChatRoomResponse(
    val chat: ChatRoom?
)
