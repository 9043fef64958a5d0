package com.bralevio.webrtclib

import org.webrtc.VideoTrack

/**
 * Listener of an NNRTC call (added with NNRTC.addCallback). peerId names the remote peer.
 */
interface NNRTCCallback {
    /** Connected to the room. */
    fun onConnect()

    /** Could not connect to the room. */
    fun onConnectFail()

    /** Left the room; no more callbacks follow. */
    fun onDisconnect()

    fun onError(reason: String)

    /** A peer joined the room. */
    fun onCallJoin(peerId: String)

    /** A peer left the room. */
    fun onCallLeave(peerId: String)

    /** Media with a peer started flowing. */
    fun onCallStart(peerId: String)

    /** Media with a peer stopped. */
    fun onCallStop(peerId: String)

    /** A peer's audio level changed. */
    fun onCallTalking(peerId: String, decibel: Float)

    fun onCallVideoAvailable(peerId: String, videoTrack: VideoTrack)

    fun onCallVideoUnavailable(peerId: String)

    fun onCallVideoPause(peerId: String)

    fun onCallVideoResume(peerId: String)
}
