package com.zalvaza.himabu.api.response

import com.zalvaza.himabu.model.realm.ChatRoom

/**
 * Reply of HimabuApi.getAllChatRooms and refreshChatRooms.
 */
class GetChatRoomsResponse(
    val chatRooms: List<ChatRoom>
)
