package com.zalvaza.himabu.api.response

/**
 * Reply of HimabuApi.joinWebRTC: the signalling server the call room lives on
 * (room_users.room.server.url).
 */
class JoinWebRTCRoomResponse(
    val roomUsers: RoomUsers?
) {
    class RoomUsers(
        val room: Room?
    )

    class Room(
        val server: Server?
    )

    class Server(
        val url: String?
    )
}
