/*
 * Carries peer-to-peer signaling over the Kurento signaling channel without a media server. Each
 * outgoing payload is wrapped in a JSON envelope holding a "to" peer id and the payload text, then
 * broadcast through the base send. Incoming envelopes addressed to another id are dropped. Inner
 * payloads become an IceCandidate, a SessionDescription or plain text for the callback. Peer ids
 * are mapped outward through peerIds and back through getOriginalId.
 */
package com.bralevio.webrtclib.kurento

import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.bralevio.webrtclib.Signaler
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

internal class KurentoNoMediaSignaler(room: String, localPeerId: String, url: String, override var callback: Signaler.Callback?) : KurentoSignaler(room, localPeerId, url, callback) {

    override fun isUsingMediaServer(): Boolean = false

    override fun participantJoined(peerId: String) {
        callback?.onPeerConnect(getOriginalId(peerId))
    }

    override fun receiveMessage(from: String, message: String) {
        // An outer message that parses to anything but a JSON object is ignored without a
        // callback.
        val obj = JsonParser().parse(message) as? JsonObject ?: return
        val to = obj.getAsJsonPrimitive("to").asString
        // An empty "to" means the envelope was broadcast, so every peer accepts it.
        if (to.isNotEmpty() && to != currentLocalId) {
            return  // not for me
        }
        val innerMessage = obj.getAsJsonPrimitive("message").asString
        // Inner text that is not valid JSON becomes null and is passed on unchanged to onMessage.
        val o = try {
            JsonParser().parse(innerMessage) as? JsonObject
        } catch (e: JsonParseException) {
            null
        }
        val fromOriginal = getOriginalId(from)

        // "candidate" is checked before "description". A JSON object with neither key, such as
        // {"x":1}, produces no callback.
        when {
            o == null -> callback?.onMessage(fromOriginal, innerMessage)
            o.has("candidate") -> {
                val candidate = IceCandidate(
                        o.getAsJsonPrimitive("sdpMid").asString,
                        o.getAsJsonPrimitive("sdpMLineIndex").asInt,
                        o.getAsJsonPrimitive("candidate").asString)
                callback?.onResponse(fromOriginal, candidate)
            }
            o.has("description") -> {
                // Any type other than "OFFER" is taken as ANSWER, which matches the only two
                // values the description send writes.
                val type = if (o.getAsJsonPrimitive("type").asString == "OFFER") {
                    SessionDescription.Type.OFFER
                } else {
                    SessionDescription.Type.ANSWER
                }
                val sdp = SessionDescription(type, o.getAsJsonPrimitive("description").asString)
                callback?.onResponse(fromOriginal, sdp)
            }
        }
    }

    override fun send(peerId: String, candidate: IceCandidate) {
        val obj = JsonObject()
        // These keys are the ones receiveMessage reads back to rebuild the IceCandidate.
        obj.addProperty("candidate", candidate.sdp)
        obj.addProperty("sdpMid", candidate.sdpMid)
        obj.addProperty("sdpMLineIndex", candidate.sdpMLineIndex)

        send(peerId, obj.toString())
    }

    override fun send(peerId: String, desc: SessionDescription) {
        val desc_type = if (desc.type == SessionDescription.Type.OFFER) "OFFER" else "ANSWER"
        val obj = JsonObject()
        obj.addProperty("type", desc_type)
        obj.addProperty("description", desc.description)

        send(peerId, obj.toString())
    }

    override fun send(peerId: String?, message: String) {
        // A null peer becomes "" and reaches everyone. A peerId with no entry in peerIds ends the
        // send silently, so nothing is transmitted.
        val fixedPeerId = if (peerId == null) "" else peerIds[peerId] ?: return
        val obj = JsonObject()
        obj.addProperty("to", fixedPeerId)
        obj.addProperty("message", message)
        // The envelope goes to the base send with a null peer. Receivers then keep only envelopes
        // whose "to" matches their own id or is empty.
        super.send(null, obj.toString())
    }
}
