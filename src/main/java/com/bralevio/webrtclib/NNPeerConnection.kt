/*
 * Wraps a WebRTC peer connection with an identifier, a logged connection state and an optional
 * talk listener. Assigning a listener starts a java.util.Timer. Once a second, on the timer's own
 * thread, it asks the connection for stats and passes the normalized output level of incoming
 * audio to the listener. Clearing the listener cancels the timer, and dispose stops the polling
 * before releasing the connection.
 */
package com.bralevio.webrtclib

import android.util.Log
import app.qr.util.LogConfig
import org.webrtc.PeerConnection
import org.webrtc.StatsObserver
import org.webrtc.StatsReport
import java.util.Timer
import java.util.TimerTask

class NNPeerConnection(var identifier: String, var connection: PeerConnection) {

    enum class STATE {
        IDLE,
        SIGNAL_CONNECTED,
        ICE_CONNECTED,
        SIGNAL_DISCONNECTED
    }

    interface OnPeerListener {
        fun onTalk(audioLevel: Float)
    }

    /**
     * Each assignment is logged at log level 2 or above, even when the value is unchanged.
     */
    var state = STATE.IDLE
        set(value) {
            field = value
            if (LogConfig.level >= 2) {
                Log.d(
                    "${LogConfig.tag}.${LogConfig.tagFor(this)}",
                    "${Thread.currentThread().name} $identifier peer state change to: $value"
                )
            }
        }

    /**
     * Any assignment, including replacing one listener with another, restarts polling because
     * startTrackingAudioLevel cancels the existing timer first.
     */
    var onPeerListener: OnPeerListener? = null
        set(value) {
            field = value
            if (value != null) {
                startTrackingAudioLevel()
            } else {
                stopTrackingAudioLevel()
            }
        }

    private var timer: Timer? = null

    private inner class AudioTask : TimerTask() {
        override fun run() {
            val connection = connection
            connection.getStats(object : StatsObserver {

                override fun onComplete(report: Array<StatsReport>) {
                    // Only received-stream SSRC reports are kept. The last one whose mediaType is
                    // audio supplies audioOutputLevel, and a missing or non-numeric value counts
                    // as 0.
                    val reports = report
                        .filter { it.type == "ssrc" && it.id.contains("recv") }
                    val result = reports
                        .findLast {
                            it.values.find { value -> value.name == "mediaType" }?.value == "audio"
                        }
                        ?.values
                        ?.find { value -> value.name == "audioOutputLevel" }
                        ?.value
                    val audioOutputLevel = result?.toIntOrNull() ?: 0

                    val audioLevelMax = 20000
                    // Clamps to 20000 and scales to 0..1, so 5000 gives 0.25 and 30000 gives 1.0;
                    // zero or negative levels never reach the listener.
                    val audioLevel = Math.min(audioOutputLevel, audioLevelMax).toFloat() / audioLevelMax
                    if (audioLevel > 0) {
                        onPeerListener?.onTalk(audioLevel)
                    }
                }
            }, null)
        }
    }

    private fun startTrackingAudioLevel() {
        stopTrackingAudioLevel()
        if (LogConfig.level >= 2) {
            Log.d(
                "${LogConfig.tag}.${LogConfig.tagFor(this)}",
                "${Thread.currentThread().name} startTrackingAudioLevel"
            )
        }
        timer = Timer()
        // The first run is immediate, then one every 1000 ms.
        timer?.scheduleAtFixedRate(AudioTask(), 0, 1000)
    }

    private fun stopTrackingAudioLevel() {
        if (LogConfig.level >= 2) {
            Log.d(
                "${LogConfig.tag}.${LogConfig.tagFor(this)}",
                "${Thread.currentThread().name} stopTrackingAudioLevel"
            )
        }
        timer?.cancel()
        timer = null
    }

    fun dispose() {
        // The timer is cancelled before the connection is disposed, so no further stats requests
        // are scheduled against it; clearing the listener then calls stopTrackingAudioLevel again,
        // which does nothing harmful once the timer is null.
        stopTrackingAudioLevel()
        onPeerListener = null
        connection.dispose()
    }
}
