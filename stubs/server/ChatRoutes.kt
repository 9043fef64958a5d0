package stubserver

/*
 * The stand-in backend's chat endpoints (see StubServer.kt): opening a one-to-one room and making a
 * group room, the messages of a room (text, images, GIFs, stickers, calls; read receipts and
 * attachment read counts, the screenshot notice), the unread check of the chat tab, a room's edits,
 * members, removal and notification setting. Paths are HimabuApi's. Rooms are ContentState's
 * chatRooms (StartRoutes.kt); messages, room mutes and the pushes the server would send are [ChatState].
 */

/** One message; [type] is the app's message_type (Message.Type.apiValue). [readBy]: members who read it. */
class StubMessage(val id: Long, val roomId: Long, val userId: Long, val type: String, val text: String, val createdAt: Long) {
    var fontSize: Int = 0
    var attachment: String? = null
    var attachmentReadCount: Int = 0
    var gifId: Long? = null
    var stickerPackId: Long? = null
    var stickerId: Long? = null
    var conferenceCallId: Long? = null
    val readBy = linkedSetOf<Long>()
}

/** A push the server sent to [userId]: [type] as the app's push payload names it ("message", ...). */
class StubPush(val userId: Long, val type: String, val roomId: Long, val text: String)

/** State of the chat endpoints (guarded by the StubServer). */
class ChatState {
    val messages = mutableListOf<StubMessage>()
    /** (room id, user id) of the members who turned the room's notifications off. */
    val mutedRooms = hashSetOf<Pair<Long, Long>>()
    val pushes = mutableListOf<StubPush>()
}

private const val CHAT_ROOM_NOT_FOUND = -7
private const val TALK_WITH_MUTUAL_FOLLOWS_ONLY = -313
private const val CHAT_REQUIRED_ID_CHECK = -346
private const val MESSAGE_PAGE_SIZE = 50

private val MESSAGE_TYPES = setOf("text", "image", "eternal_image", "call", "gif", "sticker", "individual_call")

/** A message as model/realm/Message.kt reads it. */
fun StubServer.messageJson(m: StubMessage): Map<String, Any?> = linkedMapOf(
    "id" to m.id,
    "user_id" to m.userId,
    "room_id" to m.roomId,
    "message_type" to m.type,
    "text" to m.text,
    "font_size" to m.fontSize,
    "attachment" to m.attachment,
    "attachment_thumbnail" to m.attachment,
    "attachment_read_count" to m.attachmentReadCount,
    "created_at" to m.createdAt,
    "conference_call" to m.conferenceCallId?.let { calls.conferences[it] }?.let { conferenceJson(it, null) },
    "gif" to m.gifId?.let { id -> content.gifCategories.flatMap { it.gifs }.find { it.id == id } }
        ?.let { mapOf("id" to it.id, "url" to it.url, "width" to it.width, "height" to it.height) },
    "sticker" to m.stickerId?.let { id -> content.stickerPacks.flatMap { p -> p.stickers.map { p to it } }.find { it.second.id == id } }
        ?.let { (pack, s) -> mapOf("id" to s.id, "url" to s.url, "extension" to s.extension, "width" to s.width, "height" to s.height, "sticker_pack_id" to pack.id) }
)

/** The newest message of a room, for the room list's preview. */
fun StubServer.lastMessageJson(room: StubChatRoom): Map<String, Any?>? =
    chat.messages.lastOrNull { it.roomId == room.id }?.let { messageJson(it) }

/** The room [c]'s {id} names, of which the caller is a member (ChatRoomNotFound otherwise). */
private fun StubServer.memberRoom(c: Call): StubChatRoom {
    val id = c.pathLong("id")
    return content.chatRooms.find { it.id == id && c.me.id in it.memberIds }
        ?: throw ApiError(404, CHAT_ROOM_NOT_FOUND, "Chat room not found")
}

/** Stores a message of [sender] in [room]: the room moves up, the others get it unread and pushed. */
private fun StubServer.addMessage(room: StubChatRoom, sender: StubUser, type: String, text: String): StubMessage {
    val message = StubMessage(content.newId(), room.id, sender.id, type, text, now())
    chat.messages += message
    room.updatedAt = now()
    room.memberIds.filter { it != sender.id }.mapNotNull { users[it] }.forEach { member ->
        room.unread[member.id] = (room.unread[member.id] ?: 0) + 1
        if (member.pushNotification && settingOf(member, "chat") && (room.id to member.id) !in chat.mutedRooms && !blockedBetween(member, sender))
            chat.pushes += StubPush(member.id, "message", room.id, text)
    }
    return message
}

/** Test hook: [userId] sends a [type] message to room [roomId] as the app's send request would. */
fun StubServer.postMessage(roomId: Long, userId: Long, text: String, type: String = "text"): StubMessage = synchronized(this) {
    val room = content.chatRooms.first { it.id == roomId && userId in it.memberIds }
    addMessage(room, users.getValue(userId), type, text)
}

fun StubServer.chatRoutes() {
    // ChatEntryManager.openChatRoom: the one-to-one room with a user, made on first use. The friend's
    // chat gates hold here too (a "hima" chat answers a hima post and skips them, as the app does).
    route("POST", "v1/chat_rooms/new") { c ->
        val me = c.me
        val friend = users[c.long("with_user_id") ?: throw ApiError.invalid("with_user_id")] ?: throw ApiError.userNotFound()
        if (friend.id == me.id) throw ApiError.invalid("with_user_id")
        if (blockedBetween(me, friend)) throw ApiError(403, Codes.USER_BLOCKED, "User blocked")
        val existing = content.chatRooms.find { !it.isGroup && it.memberIds == setOf(me.id, friend.id) }
        if (existing == null && c.bool("hima_chat") != true) {
            if (friend.mutualChat && !(friend.id in me.followings && me.id in friend.followings))
                throw ApiError(403, TALK_WITH_MUTUAL_FOLLOWS_ONLY, "Mutual follows only")
            if (friend.chatRequiredIdCheck && me.birthDate == null)
                throw ApiError(403, CHAT_REQUIRED_ID_CHECK, "ID check required")
        }
        mapOf("room_id" to (existing ?: createChatRoom(me.id, friend.id)).id)
    }

    route("POST", "v2/chat_rooms/new") { c ->
        val me = c.me
        val invited = c.params("with_user_ids[]").map { it.toLongOrNull() ?: throw ApiError.invalid("with_user_ids[]") }
            .mapNotNull { users[it] }.filter { it.id != me.id && !blockedBetween(me, it) }
        if (invited.isEmpty()) throw ApiError.invalid("with_user_ids[]")
        val room = StubChatRoom(content.newId(), me.id, true, now())
        room.name = c.required("name")
        room.icon = c.file("icon")?.let { storeMedia(it) }
        room.memberIds += me.id
        room.memberIds += invited.map { it.id }
        content.chatRooms += room
        mapOf("room_id" to room.id)
    }

    // Newest first: after from_message_id (polling), before to_message_id (older pages), else the latest page.
    route("GET", "v2/chat_rooms/{id}/messages") { c ->
        val room = memberRoom(c)
        val from = c.long("from_message_id")
        val to = c.long("to_message_id")
        mapOf("messages" to chat.messages.asSequence()
            .filter { it.roomId == room.id && (from == null || it.id > from) && (to == null || it.id < to) }
            .sortedByDescending { it.id }
            .take(MESSAGE_PAGE_SIZE)
            .map { messageJson(it) }
            .toList())
    }

    route("POST", "v1/chat_rooms/{id}/messages/new") { c ->
        val me = c.me
        val room = memberRoom(c)
        val type = c.required("message_type")
        if (type !in MESSAGE_TYPES) throw ApiError.invalid("message_type")
        val text = c.param("text") ?: ""
        if (type == "text" && text.isBlank()) throw ApiError.invalid("text")
        val attachment = c.file("attachment")
        if ((type == "image" || type == "eternal_image") && attachment == null) throw ApiError.invalid("attachment")
        val gifId = c.long("gif_image_id")
        if (type == "gif" && content.gifCategories.none { cat -> cat.gifs.any { it.id == gifId } }) throw ApiError.invalid("gif_image_id")
        val stickerId = c.long("sticker_id")
        if (type == "sticker" && content.stickerPacks.none { p -> p.stickers.any { it.id == stickerId } }) throw ApiError.invalid("sticker_id")
        val message = addMessage(room, me, type, text).apply {
            fontSize = c.int("font_size") ?: 0
            this.attachment = attachment?.let { storeMedia(it) }
            this.gifId = gifId
            this.stickerPackId = c.long("sticker_pack_id")
            this.stickerId = stickerId
            // A call message starts its conference (a one-to-one call's callee: the other member).
            if (type == "call" || type == "individual_call") conferenceCallId = StubConference(content.newId(), me.id, null, now()).also {
                if (type == "individual_call") it.calleeId = room.memberIds.firstOrNull { id -> id != me.id }
                calls.conferences[it.id] = it
            }.id
        }
        mapOf("id" to message.id, "conference_call" to message.conferenceCallId?.let { conferenceJson(calls.conferences.getValue(it), me) })
    }

    // A read receipt: the member has read the room up to this message.
    route("POST", "v2/chat_rooms/{id}/messages/{message_id}/read") { c ->
        val me = c.me
        val room = memberRoom(c)
        val upTo = c.pathLong("message_id")
        chat.messages.filter { it.roomId == room.id && it.id <= upTo && it.userId != me.id }.forEach { it.readBy += me.id }
        room.unread[me.id] = chat.messages.count { it.roomId == room.id && it.userId != me.id && me.id !in it.readBy }
        null
    }

    route("POST", "v1/chat_rooms/{id}/attachments_read") { c ->
        val room = memberRoom(c)
        val ids = c.params("attachment_msg_ids").mapNotNull { it.toLongOrNull() }
        chat.messages.filter { it.roomId == room.id && it.id in ids && it.userId != c.me.id && it.attachment != null }
            .forEach { it.attachmentReadCount++ }
        null
    }

    // The viewer of a chat picture was captured: the room gets the screenshot notice.
    route("POST", "v1/chat_rooms/{id}/screen_captured") { c ->
        addMessage(memberRoom(c), c.me, "screenshot_warning", "")
        null
    }

    route("GET", "v1/chat_rooms/unread_status") { c ->
        val me = c.me
        val from = c.long("from_time") ?: 0L
        mapOf("has_unread" to content.chatRooms.any { me.id in it.memberIds && (it.unread[me.id] ?: 0) > 0 && it.updatedAt > from })
    }

    route("POST", "v2/chat_rooms/{id}/invite") { c ->
        val room = memberRoom(c)
        if (!room.isGroup) throw ApiError.invalid("id")
        val ids = c.params("with_user_ids").mapNotNull { it.toLongOrNull() }.filter { id -> users[id]?.let { !blockedBetween(c.me, it) } ?: false }
        if (ids.isEmpty()) throw ApiError.invalid("with_user_ids")
        room.memberIds += ids
        room.updatedAt = now()
        null
    }

    route("POST", "v2/chat_rooms/{id}/kick") { c ->
        val room = memberRoom(c)
        if (!room.isGroup || room.ownerId != c.me.id) throw ApiError(403, Codes.INVALID_PARAMETER, "Owner only")
        room.memberIds -= c.params("with_user_ids").mapNotNull { it.toLongOrNull() }.filter { it != room.ownerId }.toSet()
        null
    }

    route("POST", "v2/chat_rooms/{id}/edit") { c ->
        val room = memberRoom(c)
        if (room.isGroup) c.param("name")?.let { room.name = it }
        c.file("icon")?.let { room.icon = storeMedia(it) }
        c.file("background")?.let { room.background = storeMedia(it) }
        room.updatedAt = now()
        null
    }

    route("DELETE", "v2/chat_rooms/{id}/background") { c ->
        memberRoom(c).background = null
        null
    }

    // Removing a room: its group owner deletes it for all; anyone else leaves it.
    route("POST", "v1/chat_rooms/mass_destroy") { c ->
        val me = c.me
        val ids = c.params("chat_room_ids[]").mapNotNull { it.toLongOrNull() }
        if (ids.isEmpty()) throw ApiError.invalid("chat_room_ids[]")
        content.chatRooms.filter { it.id in ids && me.id in it.memberIds }.forEach { room ->
            room.memberIds -= me.id
            room.unread.remove(me.id)
            if ((room.isGroup && room.ownerId == me.id) || room.memberIds.isEmpty()) {
                content.chatRooms -= room
                chat.messages.removeAll { it.roomId == room.id }
            }
        }
        null
    }

    route("GET", "v2/notification_settings/chat_rooms/{id}") { c ->
        val room = memberRoom(c)
        mapOf("setting" to mapOf("notification_chat" to ((room.id to c.me.id) !in chat.mutedRooms)))
    }

    route("POST", "v2/notification_settings/chat_rooms/{id}") { c ->
        val key = memberRoom(c).id to c.me.id
        when (c.int("notification_chat")) {
            1 -> chat.mutedRooms -= key
            0 -> chat.mutedRooms += key
            else -> throw ApiError.invalid("notification_chat")
        }
        null
    }
}
