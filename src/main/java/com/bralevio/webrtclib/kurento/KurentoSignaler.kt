/*
 * Implements room signaling against a JSON-RPC 2.0 media server over an OkHttp WebSocket, and
 * reports results through Signaler.Callback. connect() opens the socket. onOpen then starts a
 * keep-alive timer and sends joinRoom. Every outgoing request except ping is recorded in
 * requestMap by id, so onMessage can tell which method a reply answers: joinRoom fills peerIds,
 * and publishVideo or receiveVideoFrom yield SDP answers. Server notifications go to overridable
 * hooks instead. After an unexpected close or a failure, reconnect() opens a new socket up to
 * maxReconnect times. Each reconnect raises reconnectCount, which adds a ":n" suffix to the local
 * id, and peerIds maps each base id to its newest suffixed id.
 */
package com.bralevio.webrtclib.kurento

import android.os.Handler
import android.os.Looper
import android.util.Log
import app.qr.util.LogConfig
import com.bralevio.webrtclib.Signaler
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import java.util.Timer
import java.util.TimerTask

open class KurentoSignaler(private val room: String,
                           private val localPeerId: String,
                           private val url: String,
                           override var callback: Signaler.Callback?): WebSocketListener(), Signaler {
    /**
     * Method.from uses first{}, so an unknown value throws NoSuchElementException, which the
     * try/catch in onMessage absorbs.
     */
    enum class Method(val value: String) {
        PING("ping"),
        JOIN("joinRoom"),
        LEAVE("leaveRoom"),
        ICE("onIceCandidate"),
        PUBLISH("publishVideo"),
        RECEIVE("receiveVideoFrom"),
        MESSAGE("sendMessage");

        companion object {
            fun from(findValue: String): Method = Method.values().first { it.value == findValue }
        }
    }

    /**
     * MESSAGE shares the string "sendMessage" with Method.MESSAGE, because the server echoes room
     * messages as notifications under the same method name.
     */
    enum class Notification(val value: String) {
        JOIN("participantJoined"),
        LEAVE("participantLeft"),
        ICE("iceCandidate"),
        PUBLISH("participantPublished"),
        UNPUBLISHED("participantUnpublished"),
        MESSAGE("sendMessage");

        companion object {
            fun from(findValue: String): Notification = Notification.values().first { it.value == findValue }
        }
    }

    override fun isUsingMediaServer(): Boolean = true

    /**
     * Delay in milliseconds before each reconnect attempt; maxReconnect caps consecutive failed
     * attempts, and a successful onOpen resets the counter.
     */
    private val reconnectTimerDelay = 3000L
    var enableReconnect = true
    private val maxReconnect = 3
    private var isConnected = false
    private var reconnectCount = 0
    private var reconnectTries = 0
    private var isReconnecting = false

    /**
     * Local id that the server sees. It is suffixed with the reconnect number so that a rejoin
     * does not collide with the old session; for example "alice" after two reconnects becomes
     * "alice:2".
     */
    val currentLocalId: String
        get() {
            return localPeerId +
                    if (reconnectCount > 0) ":$reconnectCount"
                    else ""
        }

    private var socket: WebSocket? = null
    /**
     * Values keep the server's suffixed id, e.g. "bob" -> "bob:1", so stale events from an older
     * session of the same peer can be told apart.
     */
    var peerIds: MutableMap<String, String> = mutableMapOf() // key: local_id, value: remote_id
    private var requestId = 1
    /**
     * Lets onMessage recover what a reply belongs to. Splitting the entry on the first '#' gives
     * the method name and the original params JSON.
     */
    private var requestMap = mutableMapOf<Int, String>()    // key: id, value: method#params

    override val iceServers: Array<PeerConnection.IceServer>
        get() = arrayOf(
            PeerConnection.IceServer("stun:turn.example"),
            PeerConnection.IceServer("turn:turn.example:80", "TURN_USERNAME", "TURN_PASSWORD")
        )

    /**
     * Ping always uses id 0 and is never recorded, so its replies fail the requestMap lookup.
     * Other requests take increasing ids from 1, so the first joinRoom might be stored as 1 ->
     * "joinRoom#{...}".
     */
    private fun jsonRequest(method: Method, params: JsonObject): String {
        val core = JsonObject().apply {
            addProperty("jsonrpc", "2.0")
            addProperty("method", method.value)
            add("params", params)
        }
        if (method == Method.PING) {
            core.addProperty("id", 0)
        } else {
            core.addProperty("id", requestId)
            requestMap[requestId] = method.value + "#" + params.toString()
            requestId += 1
        }
        return core.toString()
    }

    /**
     * Runs on the main looper after reconnectTimerDelay. It sets isReconnecting so that the next
     * joinRoom reply calls onReconnect instead of onReady. It also bumps reconnectCount before
     * onOpen builds the join, so the server sees the new suffixed id.
     */
    private fun reconnect() {
        reconnectTries += 1
        Handler(Looper.getMainLooper()).postDelayed({
            if (LogConfig.level >= 2) {
                Log.d(LogConfig.tag + "." + LogConfig.tagFor(this), Thread.currentThread().name + " reconnecting...")
            }
            isReconnecting = true
            reconnectCount += 1
            val request = Request.Builder()
                .url(url)
                .build()

            val client = OkHttpClient()
            client.newWebSocket(request, this@KurentoSignaler)
        }, reconnectTimerDelay)
    }

    /**
     * Always overwrites, so the newest session of a peer wins: addPeer("bob:2") replaces "bob:1"
     * under key "bob".
     */
    private fun addPeer(retryId: String) {
        val localId = getOriginalId(retryId)
        peerIds[localId] = retryId
    }

    /**
     * Removes the entry only when it still holds this exact session. A late leave for "bob:1"
     * after "bob:2" has joined therefore leaves the mapping intact.
     */
    private fun removePeer(retryId: String) {
        val localId = getOriginalId(retryId)
        if (peerIds.containsKey(localId) && (peerIds[localId] == retryId)) {
            peerIds.remove(localId)
        }
    }

    /**
     * Returns the text before the first ':', so "bob:1" gives "bob". An id without a colon, such
     * as "media", comes back unchanged.
     */
    fun getOriginalId(retryId: String): String = retryId.split(":")[0]

    /**
     * isConnected becomes true only in onOpen, so a first connect that never opens does not retry.
     */
    private val shouldReconnect: Boolean
        get() = enableReconnect && isConnected
                && reconnectTries < maxReconnect

    // *** KEEP ALIVE Plumping
    /**
     * Json text to be sent as keep alive
     */
    val pingMessage: String = JsonObject().apply { addProperty("interval", 5000) }.let {
        // Built once at construction; the PING branch of jsonRequest touches neither requestId nor
        // requestMap.
        jsonRequest(Method.PING, it)
    }
    /**
     * The interval of Keep Alive
     */
    private val keepAliveInterval = 10_000L
    private var keepAliveTimer: Timer? = null
    /**
     * Sends the first ping immediately and then every keepAliveInterval on the Timer's own thread.
     * onClosed and onFailure cancel the timer before any reconnect reopens the socket.
     */
    private fun startKeepAlive() {
        keepAliveTimer = Timer()
        keepAliveTimer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                if (LogConfig.level >= 2) {
                    Log.d(LogConfig.tag + "." + LogConfig.tagFor(this), Thread.currentThread().name + " Send ping")
                }
                socket?.send(pingMessage)
            }
        }, 0L, keepAliveInterval)
    }
    private fun stopKeepAlive() {
        keepAliveTimer?.cancel()
        keepAliveTimer = null
    }
    // *** KEEP ALIVE Plumping

    // Overriding (API)
    override fun connect() {
        if (LogConfig.level >= 2) {
            Log.d(LogConfig.tag + "." + LogConfig.tagFor(this), Thread.currentThread().name + " connecting...")
        }

        // Resets the reconnect state so that a manual connect starts fresh, and so that its
        // joinRoom reply reports onReady.
        isConnected = false
        isReconnecting = false
        reconnectTries = 0

        val request = Request.Builder()
            .url(url)
            .build()

        val client = OkHttpClient()
        client.newWebSocket(request, this)
    }

    /**
     * Sends leaveRoom before closing with code 1000; onClosed treats 1000 as normal and does not
     * reconnect.
     */
    override fun close() {
        socket?.let { it.send(jsonRequest(Method.LEAVE, JsonObject())) }
        socket?.close(1000, "close by client")
    }

    /**
     * The peer id "media" means our own outgoing stream, which is published as an offer. Any other
     * id asks to receive that peer's stream, addressed to "<suffixed id>_webcam". Peers missing
     * from peerIds are silently skipped.
     */
    override fun send(peerId: String, desc: SessionDescription) {
        val params = JsonObject().apply { addProperty("sdpOffer", desc.description) }
        if (peerId == "media") {
            params.addProperty("doLoopback", false)
            socket?.send(jsonRequest(Method.PUBLISH, params))
        } else {
            val remotePeerId = peerIds[peerId]
            if (remotePeerId != null) {
                params.addProperty("sender", remotePeerId + "_webcam")
                socket?.send(jsonRequest(Method.RECEIVE, params))
            }
        }
    }

    /**
     * The endpoint name must match the one the server knows: our current suffixed id for the
     * published stream, or the remote peer's suffixed id. Unknown peers return without sending.
     */
    override fun send(peerId: String, candidate: IceCandidate) {
        val targetPeerId = if (peerId == "media") currentLocalId
        else (peerIds[peerId] ?: return)
        val params = JsonObject().apply {
            addProperty("endpointName", targetPeerId)
            addProperty("candidate", candidate.sdp)
            addProperty("sdpMid", candidate.sdpMid)
            addProperty("sdpMLineIndex", candidate.sdpMLineIndex)
        }
        socket?.send(jsonRequest(Method.ICE, params))
    }

    /**
     * A direct message gets "#<remote suffixed id>" appended, e.g. "hi#bob:1", which
     * receiveMessage on the other side parses. A null peer id sends to the whole room without a
     * suffix.
     */
    override fun send(peerId: String?, message: String) {
        val suffix = if (peerId == null) ""
        else {
            val remotePeerId = (peerIds[peerId] ?: return)
            "#$remotePeerId"
        }

        val params = JsonObject().apply {
            addProperty("message", message + suffix)
            addProperty("userMessage", currentLocalId)
            addProperty("roomMessage", room)
        }
        socket?.send(jsonRequest(Method.MESSAGE, params))
    }

    // WebSocketListener override
    override fun onOpen(webSocket: WebSocket, response: Response) {
        if (LogConfig.level >= 2) {
            Log.d(LogConfig.tag + "." + LogConfig.tagFor(this), Thread.currentThread().name + " onOpen")
        }

        // The socket must be stored before startKeepAlive, because the timer's first ping fires
        // immediately.
        socket = webSocket
        startKeepAlive()

        isConnected = true
        reconnectTries = 0

        val params = JsonObject().apply {
            addProperty("user", currentLocalId)
            addProperty("room", room)
        }
        socket?.send(jsonRequest(Method.JOIN, params))
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        if (LogConfig.level >= 2) {
            Log.d(LogConfig.tag + "." + LogConfig.tagFor(this), Thread.currentThread().name + " onMessage: $text")
        }
        try {
            // Pong replies are matched by substring and dropped before JSON parsing.
            if (text.contains("{\"value\":\"pong\"}")) {
                return
            }
            val jsonObject = JsonParser().parse(text).asJsonObject
            if (jsonObject.has("error")) {
                val error = jsonObject.getAsJsonObject("error")
                val message = if (!error.isJsonNull) {
                    error.getAsJsonPrimitive("message").asString
                } else {
                    ""
                }
                // close() sends leaveRoom and closes with 1000, so a server error ends the session
                // without a reconnect attempt.
                callback?.onError(message)
                close()
            } else if (jsonObject.has("id")) {
                val id = jsonObject.getAsJsonPrimitive("id").asInt
                // Replies to ping (id 0) or to ids not in requestMap are ignored here.
                if (!requestMap.containsKey(id)) {
                    return
                }
                val methodAndParamsString = requestMap[id] ?: return
                val methodAndParamsStringArray = methodAndParamsString.split("#")
                val methodString = methodAndParamsStringArray[0]
                val params = JsonParser().parse(methodAndParamsStringArray[1]).asJsonObject
                val result = jsonObject.getAsJsonObject("result")
                when (Method.from(methodString)) {
                    Method.JOIN -> {
                        if (LogConfig.level >= 2) {
                            Log.d(LogConfig.tag + "." + LogConfig.tagFor(this), Thread.currentThread().name + " Room joined")
                        }
                        // The result lists every participant, including our own current and
                        // earlier sessions. After the map is cleared, the filter drops every entry
                        // whose base id equals ours, and any stale sessions of other peers are
                        // replaced by whatever the list holds.
                        val peerIds = result.getAsJsonArray("value").map {
                            it.asJsonObject.getAsJsonPrimitive("id").asString
                        }

                        // remove other retry from the list
                        this.peerIds.clear()
                        val remotePeerIds = peerIds.filter {
                            getOriginalId(it) != localPeerId
                        }

                        remotePeerIds.forEach {
                            addPeer(it)
                        }

                        if (isReconnecting) {
                            callback?.onReconnect(this.peerIds.keys.toTypedArray())
                        } else {
                            callback?.onReady(this.peerIds.keys.toTypedArray())
                        }
                    }

                    Method.PUBLISH -> {
                        if (LogConfig.level >= 2) {
                            Log.d(LogConfig.tag + "." + LogConfig.tagFor(this), Thread.currentThread().name + " Got Answer from media")
                        }
                        val sdpAnswer = result.getAsJsonPrimitive("sdpAnswer").asString
                        val remoteSDP = SessionDescription(SessionDescription.Type.ANSWER, sdpAnswer)
                        callback?.onResponse("media", remoteSDP)
                    }

                    Method.RECEIVE -> {
                        if (LogConfig.level >= 2) {
                            Log.d(LogConfig.tag + "." + LogConfig.tagFor(this), Thread.currentThread().name + " Got Answer from receiving media")
                        }
                        // The sender comes from the stored request params, not the reply. For
                        // example, "bob:1_webcam" becomes "bob:1" and then "bob" for the callback.
                        val senderRetryId = params.getAsJsonPrimitive("sender").asString
                        val senderId = senderRetryId.replace("_webcam", "")
                        val sdpAnswer = result.getAsJsonPrimitive("sdpAnswer").asString
                        val remoteSDP = SessionDescription(SessionDescription.Type.ANSWER, sdpAnswer)
                        callback?.onResponse(getOriginalId(senderId), remoteSDP)
                    }
                    else -> {
                        // Not Implemented
                    }
                }
                // The entry is removed only after the reply is handled; if parsing throws, control
                // jumps to the catch and the entry stays.
                requestMap.remove(id)
            } else {
                // Notification messages
                val method = jsonObject.getAsJsonPrimitive("method").asString
                val params = jsonObject.getAsJsonObject("params")
                when (Notification.from(method)) {
                    Notification.ICE -> {
                        val candidateObject = params

                        val eName = candidateObject.getAsJsonPrimitive("endpointName").asString
                        val sdpLineIndex = candidateObject.getAsJsonPrimitive("sdpMLineIndex").asInt
                        val sdpMid = candidateObject.getAsJsonPrimitive("sdpMid").asString
                        val sdp = candidateObject.getAsJsonPrimitive("candidate").asString
                        val remoteIceCandidate = IceCandidate(sdpMid, sdpLineIndex, sdp)
                        // Candidates for our own endpoint are reported as "media", matching the
                        // peer id that send() uses for publishing. Other names lose their suffix,
                        // e.g. "bob:1" -> "bob".
                        val endpointName = if (eName == currentLocalId) "media"
                            else eName
                        callback?.onResponse(getOriginalId(endpointName), remoteIceCandidate)
                    }

                    Notification.JOIN -> {
                        val clientRetryId = params.getAsJsonPrimitive("id").asString
                        addPeer(clientRetryId)
                        participantJoined(clientRetryId)
                    }

                    Notification.PUBLISH -> {
                        val clientId = params.getAsJsonPrimitive("id").asString
                        participantPublished(clientId)
                    }

                    Notification.LEAVE, Notification.UNPUBLISHED -> {
                        val clientRetryId = params.getAsJsonPrimitive("name").asString
                        // participantLeave must run before removePeer, because it fires
                        // onPeerDisconnect only while the map still holds this exact session.
                        participantLeave(clientRetryId)
                        removePeer(clientRetryId)
                    }

                    Notification.MESSAGE -> {
                        val peerRetryIdFrom = params.getAsJsonPrimitive("user").asString
                        // The server echoes our own messages back, so messages from our current id
                        // are dropped.
                        if (peerRetryIdFrom == currentLocalId) return
                        val message = params.getAsJsonPrimitive("message").asString
                        receiveMessage(peerRetryIdFrom, message)
                    }
                    else -> {
                        // Not Implemented
                    }
                }
            }
        } catch (ex: Exception) {
            // some other exception
            ex.printStackTrace()
        }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        if (LogConfig.level >= 2) {
            Log.d(LogConfig.tag + "." + LogConfig.tagFor(this), Thread.currentThread().name + " onClose:$code:$reason")
        }
        stopKeepAlive()
        socket = null
        // Code 1000 comes from close() or a normal server shutdown; only other codes trigger a
        // retry.
        if (shouldReconnect && code != 1000) {   // 1000 indicates a normal closure, meaning that the purpose
            // for which the connection was established has been fulfilled.
            reconnect()
        } else {
            callback?.onClose()
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        if (LogConfig.level >= 1) {
            Log.e(LogConfig.tag + "." + LogConfig.tagFor(this), Thread.currentThread().name + " onFailure: ${t.localizedMessage}")
        }
        stopKeepAlive()
        socket = null
        // Any failure after a successful open retries while tries remain. Once maxReconnect tries
        // fail in a row, the callback receives onClose.
        if (shouldReconnect) {
            reconnect()
        } else {
            callback?.onClose()
        }
    }

    open fun participantJoined(peerId: String) {
        // Do nothing... Someone else seems to have joined
    }

    /**
     * The server's suffixed id is reduced to the base id that the callback uses.
     */
    open fun participantPublished(peerId: String) {
        callback?.onPeerConnect(getOriginalId(peerId))
    }

    /**
     * The parameter carries the server's suffixed id; the local variable shadows the field and
     * holds the base id.
     */
    open fun participantLeave(peerId: String) {
        // ignore local id if it happens
        val localPeerId = getOriginalId(peerId)
        if (localPeerId == this.localPeerId) return
        if (peerIds.containsKey(localPeerId) &&
            peerIds[localPeerId] == peerId  // check if it is not yet new connection of remoteId
            ) {
            callback?.onPeerDisconnect(localPeerId)
        }
    }

    /**
     * A message is split on '#'. With exactly two parts it is a direct message and is delivered
     * only when the second part equals currentLocalId: "hi#alice:2" reaches alice only while she
     * is on session ":2". Any other message goes through whole.
     */
    open fun receiveMessage(peerId: String, message: String) {
        val localPeerId = getOriginalId(peerId)
        val msgArr = message.split("#")
        if (msgArr.size == 2) {
            val msg = msgArr[0]
            val to = msgArr[1]
            if (to == currentLocalId) {
                callback?.onMessage(localPeerId, msg)
            }
        } else {
            callback?.onMessage(localPeerId, message)
        }
    }
}
