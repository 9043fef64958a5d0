package stubserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch

/**
 * Stand-in for the Kurento room server the calls' signalling goes to (KurentoSignaler, over a
 * WebSocket on 127.0.0.1; its URL is handed out in the webrtc rooms service's join reply). It
 * speaks the room protocol's JSON-RPC: joinRoom, publishVideo, receiveVideoFrom, onIceCandidate,
 * sendMessage, leaveRoom and ping, and sends participantJoined, participantPublished,
 * participantLeft and sendMessage to the others in the room. It keeps the rooms and their
 * participants, and answers each SDP offer with a plain SDP of the same media sections; an answer
 * to receiveVideoFrom carries the sender's published streams (msid lines). No media flows.
 *
 * Test code plays a partner through [joinPartner]: a participant with no socket that publishes
 * at once (or, peer to peer, offers to the others through sendMessage envelopes as
 * KurentoNoMediaSignaler does), answers offers addressed to it, leaves when kicked, and keeps the
 * messages it received in [Participant.inbox].
 */
class SignallingServer : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {

    /** One member of a room: [socket] is null for a partner played by test code. */
    class Participant(val id: String, val socket: WebSocket?, val peerToPeer: Boolean) {
        /** Media kinds ("audio", "video") of its published offer. */
        var published: Set<String> = emptySet()
        val inbox = mutableListOf<String>()
    }

    private val gson = Gson()
    private val started = CountDownLatch(1)
    private var sessionVersion = 1L

    /** Called with a room's name when its last participant leaves. */
    var onRoomEmptied: (String) -> Unit = {}

    /** Participants by room name, in joining order (guarded by this). */
    val rooms = LinkedHashMap<String, LinkedHashMap<String, Participant>>()

    /** The ws:// URL the join reply hands out; starts serving on first use. */
    val url: String by lazy {
        isDaemon = true
        isReuseAddr = true
        start()
        started.await()
        "ws://127.0.0.1:$port/room"
    }

    override fun onStart() {
        started.countDown()
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        synchronized(this) {
            rooms.forEach { (room, members) -> members.values.filter { it.socket == conn }.forEach { leave(room, it.id) } }
        }
    }

    override fun onError(conn: WebSocket?, ex: Exception) {}

    override fun onMessage(conn: WebSocket, text: String) {
        val request = JsonParser.parseString(text).asJsonObject
        val id = request.get("id")?.asInt ?: 0
        val params = request.getAsJsonObject("params") ?: JsonObject()
        val result: Any = synchronized(this) {
            when (request.get("method")?.asString) {
                "ping" -> mapOf("value" to "pong")
                "joinRoom" -> join(conn, params.get("room").asString, params.get("user").asString)
                "publishVideo" -> {
                    val (room, me) = memberOf(conn) ?: return reply(conn, id, null, "not in a room")
                    val offer = params.get("sdpOffer").asString
                    me.published = kindsOf(offer)
                    notifyOthers(room, me.id, "participantPublished", mapOf("id" to me.id))
                    mapOf("sdpAnswer" to answerSdp(offer, emptyMap()))
                }
                "receiveVideoFrom" -> {
                    val (room, _) = memberOf(conn) ?: return reply(conn, id, null, "not in a room")
                    val senderId = params.get("sender").asString.removeSuffix("_webcam")
                    val sender = rooms[room]?.get(senderId) ?: return reply(conn, id, null, "no sender $senderId")
                    val streams = sender.published.associateWith { "$senderId-$it" }
                    mapOf("sdpAnswer" to answerSdp(params.get("sdpOffer").asString, streams, senderId))
                }
                "onIceCandidate" -> emptyMap<String, Any>()
                "sendMessage" -> {
                    val (room, me) = memberOf(conn) ?: return reply(conn, id, null, "not in a room")
                    deliver(room, me.id, params.get("message").asString)
                    emptyMap<String, Any>()
                }
                "leaveRoom" -> {
                    memberOf(conn)?.let { (room, me) -> leave(room, me.id) }
                    emptyMap<String, Any>()
                }
                else -> return reply(conn, id, null, "unknown method")
            }
        }
        reply(conn, id, result, null)
    }

    private fun reply(conn: WebSocket, id: Int, result: Any?, error: String?) {
        val json = linkedMapOf<String, Any?>("jsonrpc" to "2.0", "id" to id)
        if (error != null) json["error"] = mapOf("code" to -1, "message" to error) else json["result"] = result
        if (conn.isOpen) conn.send(gson.toJson(json))
    }

    private fun memberOf(conn: WebSocket): Pair<String, Participant>? =
        rooms.entries.firstNotNullOfOrNull { (room, members) -> members.values.find { it.socket == conn }?.let { room to it } }

    private fun join(conn: WebSocket?, room: String, user: String, peerToPeer: Boolean = false): Map<String, Any> {
        val members = rooms.getOrPut(room) { LinkedHashMap() }
        val others = members.values.map { mapOf("id" to it.id) }
        notifyOthers(room, user, "participantJoined", mapOf("id" to user))
        members[user] = Participant(user, conn, peerToPeer)
        return mapOf("value" to others, "sessionId" to room)
    }

    private fun leave(room: String, user: String) {
        if (rooms[room]?.remove(user) == null) return
        notifyOthers(room, user, "participantLeft", mapOf("name" to user))
        if (rooms[room]?.isEmpty() == true) onRoomEmptied(room)
    }

    private fun notifyOthers(room: String, from: String, method: String, params: Map<String, Any>) {
        val text = gson.toJson(mapOf("jsonrpc" to "2.0", "method" to method, "params" to params))
        rooms[room]?.values?.filter { it.id != from }?.forEach { it.socket?.takeIf { s -> s.isOpen }?.send(text) }
    }

    /** A room message from [from]: sent to every socket in the room; partners act on what is addressed to them. */
    private fun deliver(room: String, from: String, message: String) {
        rooms[room]?.values?.toList()?.forEach { member ->
            member.socket?.takeIf { it.isOpen }?.send(gson.toJson(mapOf("jsonrpc" to "2.0", "method" to "sendMessage",
                "params" to mapOf("user" to from, "message" to message, "room" to room))))
            if (member.socket == null && member.id != from) partnerReceives(room, member, from, message)
        }
    }

    private fun partnerReceives(room: String, partner: Participant, from: String, message: String) {
        if (partner.peerToPeer) {
            val envelope = runCatching { JsonParser.parseString(message).asJsonObject }.getOrNull() ?: return
            if (envelope.get("to")?.asString?.let { it.isEmpty() || it == partner.id } != true) return
            val inner = envelope.get("message").asString
            partner.inbox += inner
            val description = runCatching { JsonParser.parseString(inner).asJsonObject }.getOrNull()
            if (description?.get("type")?.asString == "OFFER") {
                val answer = answerSdp(description.get("description").asString, partner.published.associateWith { "${partner.id}-$it" }, partner.id)
                deliver(room, partner.id, envelope(from, "ANSWER", answer))
            }
            if (inner == "kick") leave(room, partner.id)
        } else {
            val parts = message.split("#")
            if (parts.size == 2 && parts[1] != partner.id) return
            partner.inbox += parts[0]
            if (parts[0] == "kick") leave(room, partner.id)
        }
    }

    private fun envelope(to: String, type: String, sdp: String) =
        gson.toJson(mapOf("to" to to, "message" to gson.toJson(mapOf("type" to type, "description" to sdp))))

    /**
     * Test code's partner [userId] joins [room], with video or not: through the media server it
     * publishes at once; [peerToPeer] it offers to each one already in the room.
     */
    fun joinPartner(room: String, userId: Long, video: Boolean = false, peerToPeer: Boolean = false) = synchronized(this) {
        val id = userId.toString()
        val others = rooms[room]?.keys?.toList() ?: emptyList()
        join(null, room, id, peerToPeer)
        val partner = rooms[room]!![id]!!
        partner.published = if (video) setOf("audio", "video") else setOf("audio")
        if (peerToPeer) {
            others.forEach { deliver(room, id, envelope(it, "OFFER", offerSdp(partner))) }
        } else {
            notifyOthers(room, id, "participantPublished", mapOf("id" to id))
        }
    }

    /** [user] leaves [room] (a partner hanging up, or the rooms service removing a user). */
    fun leave(room: String, user: Long) = synchronized(this) { leave(room, user.toString()) }

    @Synchronized
    fun members(room: String): List<String> = rooms[room]?.keys?.toList() ?: emptyList()

    @Synchronized
    fun inbox(room: String, userId: Long): List<String> = rooms[room]?.get(userId.toString())?.inbox?.toList() ?: emptyList()

    private fun kindsOf(sdp: String): Set<String> =
        Regex("^m=(audio|video) ", RegexOption.MULTILINE).findAll(sdp).map { it.groupValues[1] }.toSet()

    private fun offerSdp(partner: Participant): String =
        sdp(partner.published, partner.published.associateWith { "${partner.id}-$it" }, partner.id)

    /** The media sections of [offer], with an msid line for each of [streams] (kind to track id) of stream [streamId]. */
    private fun answerSdp(offer: String, streams: Map<String, String>, streamId: String = ""): String =
        sdp(kindsOf(offer), streams, streamId)

    private fun sdp(kinds: Set<String>, streams: Map<String, String>, streamId: String): String {
        val sdp = StringBuilder("v=0\r\no=- 0 ${sessionVersion++} IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        if ("audio" in kinds) {
            sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111 0\r\nc=IN IP4 0.0.0.0\r\na=mid:audio\r\na=sendrecv\r\n")
                .append("a=rtpmap:111 opus/48000/2\r\na=rtpmap:0 PCMU/8000\r\n")
            streams["audio"]?.let { sdp.append("a=msid:$streamId $it\r\n") }
        }
        if ("video" in kinds) {
            sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:video\r\na=sendrecv\r\na=rtpmap:96 VP8/90000\r\n")
            streams["video"]?.let { sdp.append("a=msid:$streamId $it\r\n") }
        }
        return sdp.toString()
    }
}
