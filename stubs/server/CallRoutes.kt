package stubserver

/*
 * The stand-in backend's call endpoints (see StubServer.kt): call posts (v1/posts/new_conference_call),
 * v1/calls (start and leave a conference, 1:1 invitations, the callee's phone status, conference
 * invitations, the Twilio token) and the webrtc rooms service the app names in full
 * (webrtc.service.example/api/v1/apps/{app}/rooms/{room}/room_users: join, leave, feedback,
 * report), whose join reply hands out the URL of the signalling stand-in ([SignallingServer]).
 * A conference's participants are the members of its signalling room; it ends when the room empties.
 */

/** A conference call: of call post [postId], or a one-to-one call between [ownerId] and [calleeId]. */
class StubConference(val id: Long, val ownerId: Long, val callType: String?, val createdAt: Long) {
    var postId: Long? = null
    var calleeId: Long? = null
    @Volatile
    var active: Boolean = true
}

/** What a call's feedback or error report sent: the rooms service path's room and user, and the body's fields. */
class StubCallReport(val room: String, val user: String, val fields: Map<String, String?>)

/** A push the server sent to [userId] (FCM's data: "default" holds the JSON payload). */
class StubCallPush(val userId: Long, val data: Map<String, String>)

/** State of the call endpoints (guarded by the StubServer). */
class CallState {
    val conferences = LinkedHashMap<Long, StubConference>()
    /** How many may be in one conference; is_full beyond. */
    var conferenceCapacity: Int = 10
    val feedbacks = mutableListOf<StubCallReport>()
    val errorReports = mutableListOf<StubCallReport>()
    val pushes = mutableListOf<StubCallPush>()
    val signalling = SignallingServer().also { it.onRoomEmptied = { room -> conferences[room.toLongOrNull()]?.active = false } }
}

/** Ids of the users in [conference]'s signalling room. */
fun StubServer.participantsOf(conference: StubConference): List<Long> =
    calls.signalling.members(conference.id.toString()).mapNotNull { it.toLongOrNull() }

fun StubServer.conferenceJson(conference: StubConference, viewer: StubUser?): Map<String, Any?> {
    val participants = participantsOf(conference)
    return linkedMapOf(
        "id" to conference.id,
        "active" to conference.active,
        "is_full" to (participants.size >= calls.conferenceCapacity),
        "conference_call_users_count" to participants.size,
        "conference_call_users" to participants.mapNotNull { users[it] }.map { userJson(it, viewer) },
        "call_type" to conference.callType,
        "server" to calls.signalling.url
    )
}

/** A call post by [userId] with its conference, as v1/posts/new_conference_call makes it. */
fun StubServer.createCallPost(userId: Long, text: String?, callType: String? = null, groupId: Long? = null): StubConference = synchronized(this) {
    val post = StubPost(content.newId(), userOr404(userId).id, text, now()).also {
        it.postType = "call"
        it.groupId = groupId
        content.posts += it
    }
    StubConference(content.newId(), userId, callType, now()).also {
        it.postId = post.id
        calls.conferences[it.id] = it
    }
}

/**
 * [callerId] calls [calleeId] one to one: the conference is made, the caller joins its room peer
 * to peer (played here) and the callee gets the invite_call push; returns the push's data.
 */
fun StubServer.ringFrom(callerId: Long, calleeId: Long): Map<String, String> = synchronized(this) {
    val conference = StubConference(content.newId(), callerId, null, now()).also {
        it.calleeId = calleeId
        calls.conferences[it.id] = it
    }
    calls.signalling.joinPartner(conference.id.toString(), callerId, peerToPeer = true)
    invitePush(callerId, calleeId, conference.id, calls.signalling.url)
}

private fun StubServer.invitePush(fromId: Long, toId: Long, roomId: Long, roomUrl: String): Map<String, String> {
    val payload = mapOf("type" to "invite_call", "room_id" to roomId, "room_url" to roomUrl, "user_id" to fromId,
        "message" to (users[fromId]?.nickname ?: ""))
    return mapOf("default" to gson.toJson(payload)).also { calls.pushes += StubCallPush(toId, it) }
}

private fun StubServer.conferenceOr404(id: Long?): StubConference =
    id?.let { calls.conferences[it] } ?: throw ApiError.notFound("conference $id")

private fun StubServer.callReport(c: Call): StubCallReport {
    val body = c.json?.entrySet()?.firstOrNull()?.value?.takeIf { it.isJsonObject }?.asJsonObject ?: c.json
    val fields = body?.entrySet()?.associate { (key, value) -> key to (if (value.isJsonNull) null else value.asString) } ?: emptyMap()
    return StubCallReport(c.pathParams["room"]!!, c.pathParams["user"]!!, fields)
}

fun StubServer.callRoutes() {
    // Video conferences run over WebRTC (else the app takes the legacy Twilio screen).
    appSettings["is_on_webrtc_video"] = "1"

    postJsonExtras += { post, viewer, json ->
        calls.conferences.values.find { it.postId == post.id }?.let { json["conference_call"] = conferenceJson(it, viewer) }
    }

    route("POST", "v1/posts/new_conference_call") { c ->
        val conference = createCallPost(c.me.id, c.param("text"), c.param("call_type"), c.long("group_id"))
        val post = content.posts.first { it.id == conference.postId }
        c.int("font_size")?.let { post.fontSize = it }
        c.int("color")?.let { post.color = it }
        mapOf("post" to postJson(post, c.me))
    }

    route("POST", "v1/calls/start_conference_call") { c ->
        val conference = conferenceOr404(c.long("conference_id"))
        if (!conference.active) throw ApiError.invalid("conference_id")
        Unit
    }

    route("POST", "v1/calls/leave_conference_call") { c ->
        conferenceOr404(c.long("conference_id"))
        Unit
    }

    route("GET", "v1/calls/twilio_token") { c -> mapOf("token" to randomHex(16), "identity" to c.me.id.toString()) }

    // Whether the opponent takes calls now: calls on, not blocked either way, not in another call.
    route("GET", "v1/calls/phone_status/{id}") { c ->
        val opponent = users[c.pathLong("id")] ?: throw ApiError.userNotFound()
        val inCall = calls.conferences.values.any { it.active && opponent.id in participantsOf(it) }
        val available = opponent.phoneOn && !blockedBetween(c.me, opponent) && !inCall
        mapOf("phone_status" to opponent.phoneOn, "connection_status" to if (available) "ok" else "busy")
    }

    // The caller of a one-to-one call invites the callee into the call's room: the callee gets the invite_call push.
    route("POST", "v1/calls/invite") { c ->
        val conference = conferenceOr404(c.long("room_id"))
        c.params("user_ids[]").mapNotNull { it.toLongOrNull() }.filter { it in users }.forEach {
            conference.calleeId = it
            invitePush(c.me.id, it, conference.id, c.required("room_url"))
        }
        Unit
    }

    route("POST", "v1/calls/conference_calls/{id}/invite") { c ->
        val conference = conferenceOr404(c.pathLong("id"))
        c.params("user_ids[]").mapNotNull { it.toLongOrNull() }.filter { it in users }.forEach {
            recordActivity(it, "conference_call_invite", c.me.id, conference.postId)
        }
        Unit
    }

    val roomUsers = "webrtc.service.example/api/v1/apps/{app}/rooms/{room}/room_users"
    route("POST", roomUsers, auth = false, versionCheck = false) { c ->
        val conference = conferenceOr404(c.pathParams["room"]?.toLongOrNull())
        val userId = c.required("external_user_id")
        if (!conference.active) throw ApiError.invalid("room")
        if (participantsOf(conference).size >= calls.conferenceCapacity) throw ApiError.invalid("room is full")
        mapOf("room_users" to mapOf("external_user_id" to userId, "level" to c.param("level"),
            "room" to mapOf("name" to conference.id.toString(), "server" to mapOf("url" to calls.signalling.url))))
    }

    route("DELETE", "$roomUsers/{user}", auth = false, versionCheck = false) { c ->
        val conference = conferenceOr404(c.pathParams["room"]?.toLongOrNull())
        calls.signalling.leave(conference.id.toString(), c.pathLong("user"))
        Unit
    }

    route("POST", "$roomUsers/{user}/feedback", auth = false, versionCheck = false) { c ->
        calls.feedbacks += callReport(c)
        Unit
    }

    route("POST", "$roomUsers/{user}/report", auth = false, versionCheck = false) { c ->
        calls.errorReports += callReport(c)
        Unit
    }
}
