/*
 * Runs a multi-party audio/video call: a Signaler joins a room, and one WebRTC PeerConnection is
 * built per remote identifier, or one per media-server peer, all sharing a single local
 * MediaStream. Calls flow in through videoCall or voiceCall, which set up local tracks and connect
 * the signaler. Signaler.Callback events then drive offers, answers and ICE exchange, while
 * PeerObserver and NNSdpObserver feed connection events back into the peerConnections array.
 * Results reach the app through weakly held NNRTCCallback listeners. onClose tears everything
 * down, including the factory and EGL contexts, so an instance serves one call only.
 */
package com.bralevio.webrtclib

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.util.Log

import app.qr.util.LogConfig

import com.bralevio.webrtclib.kurento.KurentoNoMediaSignaler
import com.bralevio.webrtclib.kurento.KurentoSignaler

import java.lang.ref.WeakReference

import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.Logging
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class NNRTC(context: Context, room: String, identifier: String, useMediaServer: Boolean = false, signalServerUrl: String? = null): Signaler.Callback {
    companion object {
        /**
         * Labels given to the local stream and its audio and video tracks when the factory creates
         * them.
         */
        private val LOCAL_MEDIA_LABEL = "ARDAMS"
        private val LOCAL_AUDIO_TRACK_LABEL = "ARDAMSa0"
        private val LOCAL_VIDEO_TRACK_LABEL = "ARDAMSv0"
        private val DEFAULT_SIGNAL_SERVER_URL = "wss://webrtc-006.signal.example:8443/room"
        /**
         * Codec name handed to Utils.sdpPreferCodec for every locally created offer or answer
         * before it is sent.
         */
        private val CODEC = "PCMU"
        /**
         * Plain-text commands exchanged through signaler.send and matched by onMessage.
         */
        private val COMMAND_KICK = "kick"
        private val COMMAND_VIDEO_ON = "video_on"
        private val COMMAND_VIDEO_OFF = "video_off"
        /**
         * Identifier of the connection to the media server; it is offered when the signaler
         * reports isUsingMediaServer, and it is never reported to callbacks as a call participant.
         */
        private val MEDIA_PEER_ID = "media"
    }

    private val appContext: Context = context.applicationContext
    private var scoStateChangeReceiver: BroadcastReceiver? = null

    private var localMediaStream: MediaStream? = null
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Listeners are weak references, so this class never keeps a listener alive; every dispatch
     * skips entries whose referent has been collected.
     */
    private var callbacks = emptyArray<WeakReference<NNRTCCallback>>()
    private var localAudioTrack: AudioTrack? = null
    private var localVideoTrack: VideoTrack? = null
    private var localVideoSource: VideoSource? = null
    private var localAudioSource: AudioSource? = null
    private var localCapturer: VideoCapturer? = null
    /**
     * signalConnected is set in onReady and cleared in onClose, and connect checks it so a second
     * call does not reconnect. waitingToConnect is true while an incoming call awaits accept;
     * while it holds, peers are recorded instead of offered.
     */
    private var signalConnected: Boolean = false
    private var waitingToConnect: Boolean = false
    var isFrontCamera = true
        private set
    /**
     * Separate EGL contexts are used for local and remote rendering, and onClose releases both.
     */
    private val rootEglBase: EglBase = EglBase.create()
    private val remoteRootEglBase: EglBase = EglBase.create()
    /**
     * Holds the only strong references to each NNPeerConnection, because PeerObserver keeps a weak
     * one; removing an entry lets it be collected.
     */
    private var peerConnections: Array<NNPeerConnection> = emptyArray()

    /**
     * When true, removing the last connection closes the signaler, and an ICE failure hangs up
     * when no media server is in use.
     */
    var disconnectWhenNoPeer: Boolean = false
    /**
     * Audio sender cap in kbps, applied after each local SDP is created; null leaves the audio
     * senders unchanged.
     */
    var audioBitrate: Int? = null

    var isSpeakerOn: Boolean
        get() = audioManager.isSpeakerphoneOn()
        set(value) {
            // Turning the speaker on stops Bluetooth SCO and turning it off starts SCO, so the
            // speaker and a headset are never both chosen here.
            audioManager.setSpeakerphoneOn(value)
            setBluetoothScoEnabled(!value)
        }

    var isMicrophoneOn: Boolean
        get() = !audioManager.isMicrophoneMute()
        set(value) {
            audioManager.setMicrophoneMute(!value)
        }

    /**
     * Setting this to true for the first time creates a camera capturer and track and adds them to
     * the local stream; later toggles only enable or disable the same track, which is kept. Each
     * real change sends video_on or video_off to all peers (null target).
     */
    var isVideoEnable: Boolean = false
        set(value) {
            // Repeated assignment of the same value is ignored, so no duplicate command is sent.
            if (value == field) return
            if (value && localVideoTrack == null) {
                createCameraCapturer()?.let { capturer ->
                    val track = createVideoTrack(capturer)
                    localVideoTrack = track
                    localCapturer = capturer
                    localMediaStream?.addTrack(track)
                }
            }
            field = value
            signaler.send(null, if (value) COMMAND_VIDEO_ON else COMMAND_VIDEO_OFF)
            localVideoTrack?.setEnabled(field)
        }

    /**
     * The factory is initialised with hardware video acceleration when the object is constructed;
     * onClose disposes it.
     */
    private val peerConnectionFactory = run {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context)
            .setEnableVideoHwAcceleration(true)
            .createInitializationOptions())
        PeerConnectionFactory.builder().createPeerConnectionFactory()
    }

    /**
     * Peers reported by onReady while waitingToConnect holds; accept later offers to each of them.
     */
    private var waitingPeerIds = emptyArray<String>()

    /**
     * The signaler type follows useMediaServer, and it falls back to the default URL when none is
     * given. This object is both passed to the constructor and assigned as the callback.
     */
    private val signaler: Signaler = (if (useMediaServer) {
        KurentoSignaler(room, identifier, signalServerUrl ?: DEFAULT_SIGNAL_SERVER_URL, this)
    } else {
        KurentoNoMediaSignaler(room, identifier, signalServerUrl ?: DEFAULT_SIGNAL_SERVER_URL, this)
    }).also {
        it.callback = this
    }

    init {
        // Disables WebRTC native log output for the process.
        Logging.enableLogToDebugOutput(Logging.Severity.LS_NONE)
    }

    fun addCallback(callback: NNRTCCallback) {
        callbacks = callbacks + WeakReference(callback)
    }

    /**
     * Builds a fresh local stream with an audio track and a camera track. With connectNow false,
     * the call connects to signalling but holds offers until accept.
     */
    fun videoCall(connectNow: Boolean = true) {
        localMediaStream = peerConnectionFactory.createLocalMediaStream(LOCAL_MEDIA_LABEL)
        localAudioTrack = createAudioTrack()
        localMediaStream?.addTrack(localAudioTrack)
        isVideoEnable = true
        waitingToConnect = !connectNow
        connect()
    }

    /**
     * Same as videoCall but with video off; because setupAudioMode copies isVideoEnable into
     * isSpeakerOn, voice calls start without the speakerphone.
     */
    fun voiceCall(connectNow: Boolean = true) {
        localMediaStream = peerConnectionFactory.createLocalMediaStream(LOCAL_MEDIA_LABEL)
        localAudioTrack = createAudioTrack()
        localMediaStream?.addTrack(localAudioTrack)
        isVideoEnable = false
        waitingToConnect = !connectNow
        connect()
    }

    /**
     * Does nothing unless the capturer is a camera capturer. The callback runs only after a
     * successful switch, and errors are dropped.
     */
    fun switchCamera(doAfterSwitched: () -> Unit = {}) {
        (localCapturer as? CameraVideoCapturer)?.apply {
            switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
                override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                    this@NNRTC.isFrontCamera = isFrontCamera
                    doAfterSwitched()
                }

                override fun onCameraSwitchError(errorDescription: String?) {
                }
            })
        }
    }

    /**
     * Ends the waiting state and offers to the media server first (if used), then to each peer
     * recorded in onReady.
     */
    fun accept() {
        waitingToConnect = false
        if (signaler.isUsingMediaServer()) {
            offer(MEDIA_PEER_ID)
        }
        waitingPeerIds.forEach {
            offer(it)
        }
    }

    fun kick(peerId: String) {
        signaler.send(peerId, COMMAND_KICK)
    }

    /**
     * Closes the signaler; teardown itself happens in onClose when the signaler reports the close.
     */
    fun hang() {
        signaler.close()
    }

    /**
     * Does nothing when no local video track exists yet, for example in a voice call that never
     * enabled video.
     */
    fun renderLocalVideoInView(view: SurfaceViewRenderer) {
        if (LogConfig.level >= Log.VERBOSE) {
            Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} renderLocalVideoInView")
        }
        localVideoTrack?.apply {
            view.init(rootEglBase.eglBaseContext, null)
            addSink(view)
        }
    }

    fun renderRemoteVideoInView(view: SurfaceViewRenderer, videoTrack: VideoTrack) {
        if (LogConfig.level >= Log.VERBOSE) {
            Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} renderRemoteVideoInView")
        }
        view.init(remoteRootEglBase.eglBaseContext, null)
        videoTrack.addSink(view)
    }

    /**
     * Called once signalling is up: routes audio, reports the connection and each present peer as
     * joined, then either offers to everyone or, while waiting for accept, stores the peers. A
     * waiting call with nobody else in the room closes at once.
     */
    override fun onReady(peers: Array<String>) {
        signalConnected = true
        setupAudioMode()
        callbacks.forEach { it.get()?.onConnect() }
        peers.forEach {
            callbacks.forEach { callback -> callback.get()?.onCallJoin(it) }
        }

        if (!waitingToConnect) {
            if (signaler.isUsingMediaServer()) {
                offer(MEDIA_PEER_ID)
            }

            peers.forEach { offer(it) }
        } else {
            if (peers.isEmpty()) {
                signaler.close()
                return
            }

            waitingPeerIds = peers
        }
    }

    /**
     * Offers are answered, creating a connection if none exists for that identifier. Answers are
     * applied only to an existing connection, and other description types are ignored.
     */
    override fun onResponse(identifier: String, desc: SessionDescription) {
        val conn = peerConnections.firstOrNull { it.identifier == identifier }
        if (desc.type == SessionDescription.Type.OFFER) {
            answer(conn?.connection, identifier, desc)
        } else if (desc.type == SessionDescription.Type.ANSWER) {
            conn?.connection?.setRemoteDescription(NNSdpObserver(this@NNRTC, identifier), desc)
        }
    }

    /**
     * Candidates for an identifier with no connection are dropped.
     */
    override fun onResponse(identifier: String, candidate: IceCandidate) {
        val conn = peerConnections.firstOrNull { it.identifier == identifier }
        conn?.connection?.addIceCandidate(candidate)
    }

    /**
     * Rebuilds every connection after the signaler reconnects. reconnect=true stops
     * removeConnection from closing the signaler while the array empties. A call still awaiting
     * accept is closed instead of rebuilt.
     */
    override fun onReconnect(peers: Array<String>) {
        peerConnections.map { it.identifier }.forEach { removeConnection(it, true) }

        peerConnections = emptyArray()

        if (!waitingToConnect) {
            if (signaler.isUsingMediaServer()) {
                offer(MEDIA_PEER_ID)
            } else if (peers.isEmpty()) {
                signaler.close()
                return
            }

            peers.forEach { offer(it) }
        } else {
            signaler.close()
        }
    }

    /**
     * Without a media server, a known peer is only marked connected; no offer is made here, and
     * answer creates the connection if that peer's offer arrives. With a media server, any old
     * connection is dropped and a new offer is made for the joiner.
     */
    override fun onPeerConnect(identifier: String) {
        if (!signaler.isUsingMediaServer()) {
            peerConnections.firstOrNull { it.identifier == identifier }?.apply {
                this.state = NNPeerConnection.STATE.SIGNAL_CONNECTED
            }
        } else {
            removeConnection(identifier, true)
            offer(identifier)
        }

        callbacks.forEach { it.get()?.onCallJoin(identifier) }
    }

    /**
     * Reports the leave and disposes the peer's connection. A caller who leaves before accept also
     * ends the pending call.
     */
    override fun onPeerDisconnect(identifier: String) {
        peerConnections.firstOrNull { it.identifier == identifier }?.apply {
            this.state = NNPeerConnection.STATE.SIGNAL_DISCONNECTED
        }

        callbacks.forEach { it.get()?.onCallLeave(identifier) }

        removeConnection(identifier)

        if (waitingToConnect) {
            signaler.close()
        }
    }

    /**
     * A kick closes this side's signaler, whoever sent it. Video commands are forwarded only when
     * the sender is known, and any other text is ignored.
     */
    override fun onMessage(identifier: String?, message: String) {
        when (message) {
            COMMAND_KICK -> {
                signaler.close()
            }
            COMMAND_VIDEO_ON -> {
                identifier?.let { peerId ->
                    callbacks.forEach { it.get()?.onCallVideoResume(peerId) }
                }
            }
            COMMAND_VIDEO_OFF -> {
                identifier?.let { peerId ->
                    callbacks.forEach { it.get()?.onCallVideoPause(peerId) }
                }
            }
            else -> {
                return
            }
        }
    }

    /**
     * Order matters: connections are removed while localMediaStream still exists, because
     * removeConnection detaches that stream, and only then are the stream, sources and capturer
     * disposed. Listeners are pruned, told onDisconnect, then dropped, and the factory and both
     * EGL contexts are released, so this instance cannot place another call.
     */
    override fun onClose() {
        signalConnected = false
        waitingToConnect = false
        waitingPeerIds = emptyArray()
        callbacks = callbacks.filter { it.get() != null }.toTypedArray()
        peerConnections.map { it.identifier }.forEach { identifier ->
            removeConnection(identifier)
        }
        peerConnections = emptyArray()
        localMediaStream?.dispose()
        localMediaStream = null
        localAudioSource?.dispose()
        localAudioSource = null
        // stopCapture may block and throw InterruptedException; it is swallowed so dispose still
        // runs.
        try {
            localCapturer?.stopCapture()
        } catch (e: InterruptedException) {

        }
        localCapturer?.dispose()
        localCapturer = null
        localVideoSource?.dispose()
        localVideoSource = null
        localVideoTrack = null
        localAudioTrack = null

        callbacks.forEach { it.get()?.onDisconnect() }
        callbacks = emptyArray()
        peerConnectionFactory.dispose()
        rootEglBase.release()
        remoteRootEglBase.release()

        resetAudioMode()
    }

    override fun onError(error: String) {
        callbacks.forEach { it.get()?.onError(error) }
    }

    override fun onFailure(throwable: Throwable) {
        callbacks.forEach { it.get()?.onConnectFail() }
    }

    private fun connect() {
        if (!signalConnected) {
            signaler.connect()
        }
    }

    /**
     * Creates a connection for the identifier and asks for an offer; NNSdpObserver.onCreateSuccess
     * then sets it locally and sends it.
     */
    private fun offer(identifier: String) {
        if (LogConfig.level >= Log.VERBOSE) {
            Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} offer:$identifier")
        }

        val conn = createConnection(identifier)

        conn.createOffer(
            NNSdpObserver(this, identifier),
            createSdpConstraints()
        )
    }

    /**
     * Each connection gets its own PeerObserver, which is linked to the NNPeerConnection after
     * creation. The connection starts in SIGNAL_CONNECTED and is appended to peerConnections
     * before the local stream is attached, and talk levels are forwarded to listeners under this
     * identifier.
     */
    private fun createConnection(identifier: String): PeerConnection {
        val observer = PeerObserver(this)
        val conn = peerConnectionFactory.createPeerConnection(
            signaler.iceServers.toList(),
            observer
        )!!

        val peer = NNPeerConnection(identifier, conn).apply {
            this.state = NNPeerConnection.STATE.SIGNAL_CONNECTED
            this.onPeerListener = object : NNPeerConnection.OnPeerListener {
                override fun onTalk(level: Float) {
                    callbacks.forEach { it.get()?.onCallTalking(identifier, level) }
                }
            }
        }
        observer.connection = peer
        peerConnections += peer

        conn.addStream(localMediaStream)
        return conn
    }

    /**
     * One observer serves both steps; its onCreateSuccess fires for the answer and sends it to the
     * peer.
     */
    private fun answer(connection: PeerConnection?, identifier: String, desc: SessionDescription) {
        if (LogConfig.level >= Log.VERBOSE) {
            Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} answer:$identifier")
        }

        val conn = connection ?: createConnection(identifier)
        val observer = NNSdpObserver(this@NNRTC, identifier)
        conn.setRemoteDescription(observer, desc)
        conn.createAnswer(observer, createSdpConstraints())
    }

    /**
     * Locking guards the read-filter-write of peerConnections against concurrent removals. The
     * entry is marked disconnected, detached from the local stream, disposed and dropped, and
     * video quality is retuned for the new count.
     */
    private fun removeConnection(identifier: String, reconnect: Boolean = false) {
        synchronized(this) {

            if (LogConfig.level >= Log.VERBOSE) {
                Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} remove:$identifier")
            }

            peerConnections.find { it.identifier == identifier }.let {
                it?.state = NNPeerConnection.STATE.SIGNAL_DISCONNECTED
                it?.connection?.removeStream(localMediaStream)
                it?.dispose()
            }
            peerConnections = peerConnections.filter {
                it.identifier != identifier
            }.toTypedArray()

            adjustVideoQuality()

            if (LogConfig.level >= Log.VERBOSE) {
                Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} ${peerConnections.map { it.identifier }}")
            }

            // Ends the call when the last peer leaves, unless this is part of a reconnect or
            // disconnectWhenNoPeer is off.
            if (!reconnect && disconnectWhenNoPeer && peerConnections.isEmpty()) {
                signaler.close()
            }
        }
    }

    /**
     * The source is kept in localAudioSource so onClose can dispose it.
     */
    private fun createAudioTrack(): AudioTrack =
        peerConnectionFactory.createAudioSource(MediaConstraints()).let {
            localAudioSource = it
            peerConnectionFactory.createAudioTrack(LOCAL_AUDIO_TRACK_LABEL, it)
        }

    private fun createVideoTrack(videoCapturer: VideoCapturer): VideoTrack {
        return peerConnectionFactory.createVideoSource(videoCapturer).let {
            localVideoSource = it
            // Capture starts at 800x600, 30 fps, which matches the 0..2 peer tier of
            // adjustVideoQuality.
            videoCapturer.startCapture(800, 600, 30)
            peerConnectionFactory.createVideoTrack(LOCAL_VIDEO_TRACK_LABEL, it)
        }
    }

    /**
     * Uses Camera2 when the device supports it, otherwise Camera1. Front cameras are tried first,
     * then any other, and the first device that yields a capturer wins. It returns null when none
     * does, in which case isVideoEnable adds no track.
     */
    private fun createCameraCapturer(): CameraVideoCapturer? {
        val enumerator = if (Camera2Enumerator.isSupported(appContext)) {
            Camera2Enumerator(appContext)
        } else {
            Camera1Enumerator(false)
        }
        val deviceNames = enumerator.deviceNames

        if (LogConfig.level >= Log.VERBOSE) {
            Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} Looking for front facing cameras.")
        }

        for (deviceName in deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                if (LogConfig.level >= Log.VERBOSE) {
                    Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} Creating front facing camera capturer.")
                }
                val videoCapturer = enumerator.createCapturer(deviceName, null)

                if (videoCapturer != null) {
                    return videoCapturer
                }
            }
        }

        if (LogConfig.level >= Log.VERBOSE) {
            Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} Looking for other cameras.")
        }

        for (deviceName in deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                if (LogConfig.level >= Log.VERBOSE) {
                    Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} Creating other camera capturer.")
                }

                val videoCapturer = enumerator.createCapturer(deviceName, null)

                if (videoCapturer != null) {
                    return videoCapturer
                }
            }
        }

        return null
    }

    /**
     * Registers a receiver for SCO state changes, switches to communication mode, and chooses the
     * speaker for video calls and SCO for voice calls through the isSpeakerOn setter.
     */
    private fun setupAudioMode() {
        scoStateChangeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val state = intent.getIntExtra(
                    AudioManager.EXTRA_SCO_AUDIO_STATE,
                    -1
                )
                if (LogConfig.level >= Log.VERBOSE) {
                    Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} ScoStateChange: $state")
                }

                // SCO routing is turned on only once the headset link reports connected, and only
                // while the speaker is off.
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    if (!isSpeakerOn) {
                        audioManager.setBluetoothScoOn(true)
                    }
                }
            }
        }
        appContext.registerReceiver(
            scoStateChangeReceiver,
            IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
        )

        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION

        isSpeakerOn = isVideoEnable
    }

    /**
     * Undoes setupAudioMode and restores microphone, speaker and normal mode. The receiver is
     * unregistered only if one was registered, so a call closed before onReady is handled.
     */
    private fun resetAudioMode() {
        setBluetoothScoEnabled(false)

        audioManager.setMicrophoneMute(false)
        audioManager.setSpeakerphoneOn(false)
        audioManager.mode = AudioManager.MODE_NORMAL

        scoStateChangeReceiver?.let {
            appContext.unregisterReceiver(it)
        }
        scoStateChangeReceiver = null
    }

    /**
     * Only checks that the device has a Bluetooth adapter, not that a headset is connected.
     */
    private fun isBluetoothAvailable(): Boolean =
        BluetoothAdapter.getDefaultAdapter() != null

    /**
     * Does nothing on devices without Bluetooth, so the isSpeakerOn setter can call it freely.
     */
    private fun setBluetoothScoEnabled(enable: Boolean) {
        if (!isBluetoothAvailable()) return

        if (enable) {
            audioManager.startBluetoothSco()
        } else {
            audioManager.stopBluetoothSco()
            audioManager.setBluetoothScoOn(false)
        }
    }

    private fun createSdpConstraints(): MediaConstraints = MediaConstraints()

    /**
     * Holds NNRTC weakly, so an outstanding SDP callback does not keep the call alive. The set and
     * failure callbacks are empty.
     */
    private class NNSdpObserver(rtc: NNRTC, val peerId: String) :
        SdpObserver {
        private val rtcObj = WeakReference(rtc)
        // Runs for both offers and answers. The SDP is passed through Utils.sdpPreferCodec with
        // CODEC, set as the local description, and sent to peerId. Video and audio bitrate caps
        // are then reapplied to every connection. Nothing happens if the peer was removed
        // meanwhile.
        override fun onCreateSuccess(desc: SessionDescription?) {
            val rtc = rtcObj.get() ?: return
            rtc.peerConnections.find { it.identifier == peerId }?.apply {
                desc?.apply {
                    val dstType = type
                    val dstDesc = Utils.sdpPreferCodec(this.description, CODEC, true)
                    val descCodecPrefered = SessionDescription(dstType, dstDesc)
                    connection?.setLocalDescription(this@NNSdpObserver, descCodecPrefered)
                    rtc.signaler.send(peerId, descCodecPrefered)
                    rtc.adjustVideoQuality()
                    rtc.setMaxBitrate("audio", rtc.audioBitrate)
                }
            }
        }

        override fun onSetSuccess() {
        }

        override fun onCreateFailure(error: String?) {
        }

        override fun onSetFailure(error: String?) {
        }
    }

    /**
     * Applies the cap to every current connection; the log shows "unlimit" when bitrate is null.
     */
    private fun setMaxBitrate(mediaType: String, bitrate: Int?) {
        peerConnections.forEach {
            setMaxBitrate(it.connection, mediaType, bitrate)
        }

        if (LogConfig.level >= Log.VERBOSE) {
            Log.d(
                "${LogConfig.tag}.${LogConfig.tagFor(this)}",
                "${Thread.currentThread().name} setMaxBitrate $mediaType : ${bitrate ?: "unlimit"}"
            )
        }
    }

    // bitrate is in kbps; null leaves the senders unchanged
    private fun setMaxBitrate(peerConnection: PeerConnection, mediaType: String, bitrate: Int?) {
        if (bitrate == null) return
        // Only senders whose track kind equals mediaType ("audio" or "video") are changed. All
        // their encodings get the same cap, for example 512 kbps becomes 512000 bps.
        peerConnection.senders.filter {

            it.track()?.kind() == mediaType
        }.forEach {
            val parameters = it.parameters

            parameters.encodings.forEach {
                it.maxBitrateBps = bitrate * 1000
            }

            it.setParameters(parameters)
        }
    }

    // Lowers capture resolution and video bitrate as more peers are connected
    private fun adjustVideoQuality() {
        // Tiers by connection count: 0 to 2 keeps 800x600 at 512 kbps, 3 to 5 uses 640x480 at 256
        // kbps, and 6 or more uses 320x240 at 128 kbps. For example, 4 connections give 640x480
        // with maxBitrateBps 256000. The media-server connection counts like any other.
        when (peerConnections.size) {
            in 0..2 -> {
                localCapturer?.changeCaptureFormat(800, 600, 30)
            }
            in 3..5 -> {
                localCapturer?.changeCaptureFormat(640, 480, 30)
            }
            else -> {
                localCapturer?.changeCaptureFormat(320, 240, 30)
            }
        }

        when (peerConnections.size) {
            in 0..2 -> {
                setMaxBitrate("video", 512)
            }
            in 3..5 -> {
                setMaxBitrate("video", 256)
            }
            else -> {
                setMaxBitrate("video", 128)
            }
        }
    }
    /**
     * Receives WebRTC events for one connection and maps them to NNPeerConnection state and
     * listener calls. Both NNRTC and the connection are held weakly, so events after teardown are
     * ignored.
     */
    private class PeerObserver(rtc: NNRTC) : PeerConnection.Observer {
        private val rtcObj = WeakReference(rtc)
        private var internalConnection: WeakReference<NNPeerConnection?> =
            WeakReference(null)
        /**
         * The setter ignores null, so once linked it cannot be cleared; get returns null after the
         * NNPeerConnection is collected.
         */
        var connection: NNPeerConnection?
            get() {
                return internalConnection.get()
            }
            set(value) {
                value?.apply {
                    internalConnection = WeakReference(this)
                }
            }

        /**
         * Only the last video track of an added stream is reported, and a stream without video
         * reports nothing.
         */
        override fun onAddStream(stream: MediaStream?) {
            if (LogConfig.level >= Log.VERBOSE) {
                Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} onAddStream $stream")
            }
            connection?.also conn@{ conn ->
                stream?.videoTracks?.lastOrNull()?.also track@{ track ->

                    if (shouldNotPropagateCallback(conn)) return

                    rtcObj.get()?.callbacks?.forEach {
                        it.get()?.onCallVideoAvailable(conn.identifier, track)
                    }
                }
            }
        }

        override fun onDataChannel(channel: DataChannel?) {
            if (LogConfig.level >= Log.VERBOSE) {
                Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} onDataChannel")
            }
        }

        /**
         * Sends each locally gathered candidate to the peer this connection belongs to.
         */
        override fun onIceCandidate(candidate: IceCandidate?) {
            if (LogConfig.level >= Log.VERBOSE) {
                Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} onIceCandidate:$candidate")
            }
            connection?.also {
                candidate?.apply {
                    rtcObj.get()?.signaler?.send(it.identifier, this)
                }
            }
        }

        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {
            if (LogConfig.level >= Log.VERBOSE) {
                Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} onIceCandidatesRemoved")
            }
        }

        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
            if (LogConfig.level >= Log.VERBOSE) {
                Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} onIceConnectionChange:${connection?.identifier}:$newState")
            }
            connection?.also cb@{ conn ->
                newState.apply state@{
                    when (this) {
                        // A drop from ICE_CONNECTED falls back to SIGNAL_CONNECTED, and onCallStop
                        // is reported even for the media-server connection.
                        PeerConnection.IceConnectionState.DISCONNECTED -> {
                            if (conn.state == NNPeerConnection.STATE.ICE_CONNECTED) {
                                conn.state = NNPeerConnection.STATE.SIGNAL_CONNECTED
                            }

                            rtcObj.get()?.callbacks?.forEach {
                                it.get()?.onCallStop(conn.identifier)
                            }
                        }
                        PeerConnection.IceConnectionState.CONNECTED -> {
                            conn.state = NNPeerConnection.STATE.ICE_CONNECTED

                            if (shouldNotPropagateCallback(conn)) return@state

                            rtcObj.get()?.callbacks?.forEach {
                                it.get()?.onCallStart(conn.identifier)
                            }
                        }
                        // With a media server, only a failure of the media connection hangs up the
                        // whole call. Without one, any failed peer hangs up when
                        // disconnectWhenNoPeer is set, and otherwise the failure is ignored.
                        PeerConnection.IceConnectionState.FAILED -> {
                            rtcObj.get()?.let { rtc ->
                                if (rtc.signaler.isUsingMediaServer()) {
                                    if (conn.identifier == MEDIA_PEER_ID) {
                                        rtc.hang()
                                    }
                                } else {
                                    if (rtc.disconnectWhenNoPeer) {
                                        rtc.hang()
                                    }
                                }
                            }
                        }
                        else -> {

                        }
                    }
                }
            }
        }

        override fun onIceConnectionReceivingChange(receiving: Boolean) {
            if (LogConfig.level >= Log.VERBOSE) {
                Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} onIceConnectionReceivingChange")
            }
        }

        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
            if (LogConfig.level >= Log.VERBOSE) {
                Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} onIceGatheringChange:$state")
            }
        }

        override fun onAddTrack(
            receiver: RtpReceiver?,
            streams: Array<out MediaStream>?
        ) {
            if (LogConfig.level >= Log.VERBOSE) {
                Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} onAddTrack")
            }
        }

        /**
         * Mirrors onAddStream: an unavailable event is reported only if the removed stream had a
         * video track.
         */
        override fun onRemoveStream(stream: MediaStream?) {
            if (LogConfig.level >= Log.VERBOSE) {
                Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} onRemoveStream $stream")
            }
            connection?.also conn@{ conn ->
                stream?.videoTracks?.lastOrNull()?.also { track ->
                    if (shouldNotPropagateCallback(conn)) return

                    rtcObj.get()?.callbacks?.forEach {
                        it.get()?.onCallVideoUnavailable(conn.identifier)
                    }
                }
            }
        }

        override fun onRenegotiationNeeded() {
            if (LogConfig.level >= Log.VERBOSE) {
                Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} onRenegotiationNeeded")
            }
        }

        override fun onSignalingChange(newState: PeerConnection.SignalingState) {
            if (LogConfig.level >= Log.VERBOSE) {
                Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} onSignalingChange:$newState")
            }
        }

        // The media server's own connection is not reported to callbacks
        private fun shouldNotPropagateCallback(connection: NNPeerConnection): Boolean {
            // Returns false once NNRTC has been collected, so events are then not suppressed.
            return rtcObj.get()?.let { rtc ->
                rtc.signaler.isUsingMediaServer() && connection.identifier == MEDIA_PEER_ID
            } ?: false
        }
    }
}
