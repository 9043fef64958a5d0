package com.zalvaza.himabu.api.response

/**
 * Reply of HimabuApi.createChatRoom and createGroupChatRoom: the new room's id, which is then
 * fetched in full with getChatRoom.
 */
class CreateChatRoomResponse(
    val roomId: Long
)
