package com.bralevio.webrtclib

import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * Signalling channel of a call room: carries SDP, ICE candidates and text messages between the
 * local peer and the others (KurentoSignaler over a WebSocket), and reports what arrives to its
 * callback (NNRTC).
 */
interface Signaler {
    var callback: Callback?

    /** ICE (STUN/TURN) servers the peer connections should use. */
    val iceServers: Array<PeerConnection.IceServer>

    /** True when media goes through a media server rather than peer to peer. */
    fun isUsingMediaServer(): Boolean

    fun connect()

    fun close()

    fun send(peerId: String, desc: SessionDescription)

    fun send(peerId: String, candidate: IceCandidate)

    /** A null peerId sends the message to every peer in the room. */
    fun send(peerId: String?, message: String)

    interface Callback {
        /** Joined the room; peers are the ones already in it. */
        fun onReady(peers: Array<String>)

        /** Joined again after a lost connection. */
        fun onReconnect(peers: Array<String>)

        fun onResponse(identifier: String, desc: SessionDescription)

        fun onResponse(identifier: String, candidate: IceCandidate)

        fun onPeerConnect(identifier: String)

        fun onPeerDisconnect(identifier: String)

        /** identifier is the sender, or null when unknown. */
        fun onMessage(identifier: String?, message: String)

        fun onClose()

        fun onError(error: String)

        fun onFailure(throwable: Throwable)
    }
}
