/*
 * Coordinates one call at a time. Each start method checks that the session is idle and registers
 * the room through the API, then builds the RTC client on the main thread and publishes a new
 * CallInfo. Client events arrive in CallEventListener, which moves the session state forward,
 * tracks participants and video tracks, starts or stops ringing and waiting sounds, and emits on
 * the peer subjects. Calls end through hangUp and endCall, which notify the server, mark the
 * conference inactive in the Realm store, release the client and reset the session on the main
 * looper. sessionInfo, remoteUsers, remoteVideoTracks, callConnected and hangUpPending are the
 * state these paths share.
 */
package com.zalvaza.himabu.call

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.util.Log
import com.bralevio.himabuThai.R
import com.bralevio.webrtclib.NNRTC
import com.bralevio.webrtclib.NNRTCCallback
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.DeviceInfo
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.analytic.AnalyticsManager
import com.zalvaza.himabu.api.HimabuApi
import com.zalvaza.himabu.api.request.WebRtcFeedbackRequest
import com.zalvaza.himabu.api.request.WebRtcJoinRequest
import com.zalvaza.himabu.api.request.WebRtcReportRequest
import com.zalvaza.himabu.api.response.JoinWebRTCRoomResponse
import com.zalvaza.himabu.cache.RealmStore
import com.zalvaza.himabu.call.activity.CallActivity
import com.zalvaza.himabu.call.customview.FloatCallView
import com.zalvaza.himabu.fcm.NotificationHelper
import com.zalvaza.himabu.model.realm.ConferenceInfo
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.util.PermissionHelper
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.realm.RealmObject
import java.io.IOException
import java.util.concurrent.TimeUnit
import app.imageloader.ignoreResult
import app.qr.util.LogConfig
import app.qr.util.TimeUtils
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * All WebRTC client operations should be passed by Call Manager
 */
@SuppressLint("StaticFieldLeak")
class CallManager(
    private val context: Context,
    private val config: HimabuConfig,
    private val device: DeviceInfo,
    private val prefs: AppPreferences,
    private val dataStore: RealmStore<RealmObject>,
    private val notificationCreator: NotificationHelper,
    private val api: HimabuApi,
    private val analytics: AnalyticsManager
) {

    // session holder
    var sessionInfo: CallInfo = CallInfo()
        /**
         * Emits only when the new CallInfo differs by equals from the current one, so subscribers
         * never see the same state twice in a row. The private setter routes every change through
         * this class.
         */
        private set(value) {
            if (value != field) {
                field = value
                sessionInfoSubject.onNext(value)
            }
        }
    /**
     * Set from outside this class. While true, canStartCall refuses a new call even when the
     * session is idle.
     */
    var busy: Boolean = false

    /**
     * Replays the latest session to new subscribers. It holds no value until the first change,
     * because the CallInfo() initializer writes the backing field without going through the
     * setter.
     */
    private val sessionInfoSubject: BehaviorSubject<CallInfo> = BehaviorSubject.create()
    val sessionInfoObservable: Observable<CallInfo> = sessionInfoSubject.hide()

    /**
     * Emits the user id of a peer that joined or left, after sessionInfo has already been updated
     * for that peer.
     */
    private val peerChangedSubject: PublishSubject<Long> = PublishSubject.create()
    val peerChangedObservable: Observable<Long> = peerChangedSubject.hide()

    /**
     * Emits (user id, decibel) pairs as the client reports speaking levels; nothing is stored.
     */
    private val peerTalkSubject: PublishSubject<Pair<Long, Float>> = PublishSubject.create()
    val peerTalkObservable: Observable<Pair<Long, Float>> = peerTalkSubject.hide()

    // resource loader
    private val resources = context.resources
    /**
     * Null while no call exists. It is created when a start method succeeds and released in
     * endCall, so every control below does nothing outside a call.
     */
    private var rtcClient: NNRTC? = null
    private val eventListener = CallEventListener()
    /**
     * Keyed by the user id parsed from the peer id. onCallVideoAvailable adds entries, onCallLeave
     * removes them, and renderRemoteVideo reads them.
     */
    private var remoteVideoTracks: Map<Long, VideoTrack> = emptyMap()

    // sounds
    private var ringPlayer: MediaPlayer? = null

    // call state cache
    private var remoteUsers: Map<Long, User> = emptyMap()
    /**
     * Holds the floating view shown by showCallOverlay, so that releaseCallOverlay can hide it
     * later.
     */
    private var callOverlay: FloatCallView? = null
    /**
     * Filled by saveLastCallInfo when a call ends. It is cleared when a new call starts or when
     * feedback is sent successfully, so a non-null value marks a finished call that can still be
     * rated.
     */
    var lastCallInfo: CallSnapshot? = null
    /**
     * True while an incoming call rings unanswered. onDisconnect turns it into a missed-call
     * notification; acceptCall and hangUp clear it.
     */
    private var hangUpPending: Boolean = false
    /**
     * Becomes true at the first onCallStart. The one-minute outgoing timer and saveLastCallInfo
     * both read it.
     */
    private var callConnected: Boolean = false
    private var callTimer: Disposable? = null

    /**
     * Peer ids are user ids written as decimal strings. A non-numeric id throws
     * NumberFormatException inside the callback that parses it.
     */
    private fun parseUserId(peerId: String): Long {
        return peerId.toLong()
    }

    /**
     * One entry per participant, in session order. An entry is null when that user was never
     * stored through putRemoteUser or has no thumbnail.
     */
    val remoteUserIcons: List<String?>
        get() = sessionInfo.participantIds.map {
            this.remoteUsers[it]?.profileIconThumbnail
        }

    /**
     * Builds a new map instead of changing the old one. An existing entry for uid is overwritten,
     * and a reader holding the previous map does not see the change.
     */
    fun putRemoteUser(uid: Long, user: User) {
        remoteUsers = remoteUsers + (uid to user)
    }

    /**
     * Sends a leave request for every meeting id stored in preferences. Each successful leave
     * removes its id from the stored set inside leaveWebRtc, and failures are swallowed.
     */
    fun leaveAllSessionsForUser(userId: String) {
        prefs.webRtcJoinedCalls.forEach {
            leaveWebRtc(it, userId).subscribe(InviteUserCompleteAction, InviteUserErrorConsumer)
        }
    }

    /**
     * All three toggles read false and ignore writes while no client exists.
     */
    var isVideoEnabled: Boolean
        get() = rtcClient?.isVideoEnable == true
        set(value) {
            rtcClient?.isVideoEnable = value
        }

    var isSpeakerOn: Boolean
        get() = rtcClient?.isSpeakerOn == true
        set(value) {
            rtcClient?.isSpeakerOn = value
        }

    var isMicrophoneOn: Boolean
        get() = rtcClient?.isMicrophoneOn == true
        set(value) {
            rtcClient?.isMicrophoneOn = value
        }

    val isFrontCamera: Boolean
        get() = rtcClient?.isFrontCamera == true

    /**
     * A new call needs an idle session and the busy flag cleared; both start paths and
     * isCallAvailable use this check.
     */
    fun canStartCall(): Boolean {
        return sessionInfo.state == CallInfo.CallState.IDLE && !busy
    }

    fun isCallAvailable(): Boolean = canStartCall()

    /**
     * An invitation to a one-to-one call arrived (push): joins it as the called side.
     */
    fun incoming(hostId: Long, serverUrl: String, opponentId: Long, userId: Long): Single<String> =
        startIncomingCall(hostId, serverUrl, opponentId, userId)

    /**
     * Starts the room on the server first. Only on success is the client built on the main thread,
     * with voiceCall(false) and disconnectWhenNoPeer set. The session then becomes INCOMING, and
     * onConnect continues the state changes from there. If startConferenceCall fails, the error
     * reaches the subscriber and the session stays idle.
     */
    fun startIncomingCall(hostId: Long, serverUrl: String, opponentId: Long, userId: Long): Single<String> {
        if (sessionInfo.state != CallInfo.CallState.IDLE) {
            return Single.error(IllegalStateException("only idle state can process incoming"))
        }
        // Cleared only once the start is accepted, so a refused start leaves the call in progress
        // connected.
        callConnected = false
        return startConferenceRoom(hostId, serverUrl)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                rtcClient = NNRTC(
                    context,
                    hostId.toString(),
                    userId.toString(),
                    false,
                    it
                ).apply {
                    disconnectWhenNoPeer = true
                    addCallback(eventListener)
                    voiceCall(false)
                }
                // The server value here is the serverUrl passed in, which startConferenceRoom
                // emits unchanged.
                sessionInfo = CallInfo(
                    state = CallInfo.CallState.INCOMING,
                    userId = userId,
                    opponentId = opponentId,
                    roomId = hostId,
                    server = it
                )
                // Caches from the previous call are cleared only after the new session is set, so
                // a failed start leaves them as they were.
                remoteUsers = emptyMap()
                lastCallInfo = null
            }
    }

    /**
     * Works like startIncomingCall, but the client starts with voiceCall() and the session is
     * OUTGOING with isOwner set. When onConnect later sees OUTGOING, it sends the invite and
     * starts the one-minute timer.
     */
    fun startOutgoingCall(hostId: Long, serverUrl: String, opponentId: Long, userId: Long): Single<String> {
        if (sessionInfo.state != CallInfo.CallState.IDLE) {
            return Single.error(IllegalStateException())
        }
        callConnected = false
        return startConferenceRoom(hostId, serverUrl)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                rtcClient = NNRTC(
                    context,
                    hostId.toString(),
                    userId.toString(),
                    false,
                    it
                ).apply {
                    disconnectWhenNoPeer = true
                    addCallback(eventListener)
                    voiceCall()
                }
                sessionInfo = CallInfo(
                    state = CallInfo.CallState.OUTGOING,
                    isOwner = true,
                    userId = userId,
                    opponentId = opponentId,
                    roomId = hostId,
                    server = it
                )
                remoteUsers = emptyMap()
                lastCallInfo = null
            }
    }

    /**
     * Conference join, which differs from the one-to-one starts in three ways. The server URL
     * comes from the join response, the client is built with true as its fourth argument and
     * without disconnectWhenNoPeer, and video or voice follows info.isVideo. A join response with
     * no server URL fails the Maybe through ServerUrlExtractor.
     */
    fun startConferenceCall2(conferenceId: Long, userId: Long, info: CallInfo): Maybe<String> {
        if (sessionInfo.state != CallInfo.CallState.IDLE) {
            return Maybe.error(IllegalStateException("device is busy"))
        }
        callConnected = false
        return joinConferenceRoom(conferenceId, userId.toString(), info.isOwner)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                rtcClient = NNRTC(
                    context,
                    conferenceId.toString(),
                    userId.toString(),
                    true,
                    it
                ).apply {
                    addCallback(eventListener)
                }
                if (info.isVideo) {
                    rtcClient?.videoCall()
                } else {
                    rtcClient?.voiceCall()
                }
                // The local user is appended to the invited participants. For example, info with
                // participants [5, 7] and userId 9 gives [5, 7, 9], and onCallLeave plays the
                // waiting tone again once the list is down to one id.
                sessionInfo = info.copy(
                    state = CallInfo.CallState.JOINING,
                    isConference = true,
                    userId = userId,
                    roomId = conferenceId,
                    participantIds = info.participantIds + userId,
                    server = it
                )
                remoteUsers = emptyMap()
                lastCallInfo = null
            }
    }

    fun kickUser(id: String) {
        rtcClient?.kick(id)
    }

    /**
     * Stops the ring before accepting, then clears hangUpPending so a later onDisconnect is not
     * reported as a missed call.
     */
    fun acceptCall() {
        stopAllSound()
        rtcClient?.accept()
        hangUpPending = false
    }

    /**
     * Because the flag is cleared first, hanging up an unanswered incoming call locally never
     * produces the missed-call notification that onDisconnect would otherwise show.
     */
    fun hangUp() {
        hangUpPending = false
        endCall()
    }

    fun getRemoteUser(uid: Long): User? {
        return remoteUsers[uid]
    }

    fun releaseCallOverlay() {
        callOverlay?.hide()
        callOverlay = null
    }

    /**
     * The overlay appears only while a call is active or pending and only when overlay permission
     * is granted; otherwise nothing changes. The playWaitingSound flag only chooses between the
     * VIDEO_WEBRTC and VOICE view types.
     */
    fun showCallOverlay(context: Context, playWaitingSound: Boolean, userIconUrls: List<String>) {
        if (sessionInfo.state in listOf(
                CallInfo.CallState.CONNECTED,
                CallInfo.CallState.JOINED,
                CallInfo.CallState.OUTGOING,
                CallInfo.CallState.JOINING
            )) {
            if (!PermissionHelper.canDrawOverlays(context)) {
                return
            }
            val callType = if (playWaitingSound) FloatCallView.CallType.VIDEO_WEBRTC else FloatCallView.CallType.VOICE
            val callOverlay = FloatCallView(context)
            callOverlay.show(callType, userIconUrls)
            this.callOverlay = callOverlay
        }
    }

    fun renderLocalVideo(view: SurfaceViewRenderer) {
        rtcClient?.renderLocalVideoInView(view)
    }

    /**
     * Does nothing until onCallVideoAvailable has stored a track for userId.
     */
    fun renderRemoteVideo(view: SurfaceViewRenderer, userId: Long) {
        remoteVideoTracks[userId]?.let {
            rtcClient?.renderRemoteVideoInView(view, it)
        }
    }

    /**
     * The lambda runs from the client's switch callback, so it runs only if a client exists.
     */
    fun switchCamera(doAfterSwitched: () -> Unit) {
        rtcClient?.switchCamera {
            doAfterSwitched()
        }
    }

    /**
     * The server leave and the idle session are published immediately on the calling thread.
     * Stopping sound, hanging up the client and the final reset are posted to the main looper and
     * run afterwards. Observers therefore see the toIdle session first and the empty CallInfo
     * later.
     */
    private fun endCall() {
        leaveConference()
        sessionInfo = sessionInfo.toIdle()
        callTimer?.dispose()
        Handler(Looper.getMainLooper()).post {
            stopAllSound()
            rtcClient?.hang()
            rtcClient = null
            // This must run before sessionInfo is reset below, because the snapshot reads roomId,
            // userId and participantIds from the current session. The call is then no longer
            // connected, so the second endCall of the closing signaler keeps this snapshot.
            saveLastCallInfo()
            callConnected = false
            sessionInfo = CallInfo()
            remoteUsers = emptyMap()
        }
    }

    /**
     * Plays once on the voice-call stream. The player is not kept in ringPlayer, so stopAllSound
     * does not touch it. The descriptor is closed once the player has its data source.
     */
    private fun playJoinSound() {
        try {
            val afd = resources.openRawResourceFd(R.raw.call_join)
            MediaPlayer().apply {
                setAudioStreamType(AudioManager.STREAM_VOICE_CALL)
                setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                prepare()
                start()
            }
            afd.close()
        } catch (e: IOException) {
            if (LogConfig.level >= 1) {
                Log.e("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} playJoinSound error $e")
            }
        }
    }

    /**
     * The ringer mode chooses the alert. Normal mode loops the individual tone on the ring stream
     * and vibrates, vibrate mode only vibrates, and silent mode does neither. The pattern waits 0
     * ms, vibrates 2000 ms, pauses 3000 ms, and repeats from index 0 until stopAllSound cancels
     * it.
     */
    private fun startRinging() {
        val am = (context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)
        val vibrator = (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        // Any earlier player is released first, so only one ringPlayer exists at a time.
        stopAllSound()
        am?.let { audioManager ->
            when (audioManager.ringerMode) {
                AudioManager.RINGER_MODE_NORMAL -> {
                    try {
                        val afd = resources.openRawResourceFd(R.raw.call_waiting_individual)
                        ringPlayer = MediaPlayer().apply {
                            isLooping = true
                            setAudioStreamType(AudioManager.STREAM_RING)
                            setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                            prepare()
                            start()
                        }
                        afd.close()
                    } catch (e: IOException) {
                        if (LogConfig.level >= 1) {
                            Log.e("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} playRingtone error $e")
                        }
                    }
                    vibrator.vibrate(longArrayOf(0, 2000, 3000), 0)
                }
                AudioManager.RINGER_MODE_VIBRATE -> {
                    vibrator.vibrate(longArrayOf(0, 2000, 3000), 0)
                }
            }
        }
        if (LogConfig.level >= 2) {
            Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} Ring started")
        }
    }

    /**
     * Returns at once if the session is already idle. Otherwise the room is finished on the server
     * for every call, but the WebRTC leave is sent only for conferences. The results of both
     * requests are ignored.
     */
    private fun leaveConference() {
        if (sessionInfo.state == CallInfo.CallState.IDLE) return
        api.finishConferenceCall(sessionInfo.roomId, "").subscribeOn(Schedulers.io())
            .subscribe(FinishCallCompleteAction, FinishCallErrorConsumer)
            .ignoreResult()
        if (sessionInfo.isConference) {
            leaveWebRtc(sessionInfo.roomId.toString(), sessionInfo.userId.toString())
                .subscribe(LeaveCallCompleteAction, LeaveCallErrorConsumer)
                .ignoreResult()
        }
        // The finished conference is stored as inactive after the leave requests are sent.
        dataStore.createWithValues(ConferenceInfo::class.java, mapOf("id" to sessionInfo.roomId))?.let {
            it.active = false
            dataStore.save(it)
        }
    }

    /**
     * Releases and forgets the looping player and cancels any vibration. It also works when
     * nothing is playing, since the player and the vibrator are both null-checked.
     */
    private fun stopAllSound() {
        try {
            ringPlayer.let {
                it?.let {
                    if (it.isPlaying) {
                        it.stop()
                    }
                    it.release()
                }
                ringPlayer = null
            }
            (context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.cancel()
        } catch (e: IOException) {
            if (LogConfig.level >= 1) {
                Log.e("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} stopAllSound error $e")
            }
        }
        if (LogConfig.level >= 2) {
            Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} Ring stopped")
        }
    }

    /**
     * A snapshot is taken only for a call that reached onCallStart, and only after the block time
     * stored in preferences has passed. A blockCallFeedbackUntil value still in the future leaves
     * lastCallInfo as it was.
     */
    private fun saveLastCallInfo() {
        if (callConnected && TimeUtils.currentMillis() > prefs.blockCallFeedbackUntil) {
            lastCallInfo = CallSnapshot(sessionInfo.roomId, sessionInfo.userId, sessionInfo.participantIds.size)
        }
    }

    /**
     * Conference rooms use the conference tone and one-to-one calls use the individual tone.
     * Either one loops at half volume on the voice-call stream in ringPlayer and replaces any
     * current ring.
     */
    private fun playWaitingSound(playConference: Boolean) {
        stopAllSound()
        try {
            val afdRes = if (playConference) R.raw.call_waiting_conference else R.raw.call_waiting_individual
            val afd = resources.openRawResourceFd(afdRes)
            ringPlayer = MediaPlayer().apply {
                isLooping = true
                setVolume(0.5F, 0.5F)
                setAudioStreamType(AudioManager.STREAM_VOICE_CALL)
                setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                prepare()
                start()
            }
            afd.close()
        } catch (e: IOException) {
            if (LogConfig.level >= 1) {
                Log.e("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} playWaitingSound error $e")
            }
        }
        if (LogConfig.level >= 2) {
            Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} Waiting sound started")
        }
    }

    /**
     * Fire and forget: the invite goes out on the io scheduler, and both completion and failure
     * are swallowed.
     */
    private fun inviteUsersToCall(userIds: List<Long>, roomId: Long, server: String) {
        api.inviteUsersToCall(userIds, roomId, server)
            .subscribeOn(Schedulers.io())
            .subscribe(InviteCallCompleteAction, InviteCallErrorConsumer)
            .ignoreResult()
    }

    /**
     * The server URL does not come from the server. After startConferenceCall completes, the
     * caller's defaultServer is emitted unchanged; an error from the start request fails the
     * Single.
     */
    private fun startConferenceRoom(hostId: Long, defaultServer: String): Single<String> {
        return api.startConferenceCall(hostId, "")
            .andThen(Single.just(defaultServer))
    }

    /**
     * Waits 500 ms after the room start completes before subscribing the join request. After a
     * successful join, hostId is added to the stored joined-call set only if it is missing, so
     * repeated joins keep a single entry until leaveWebRtc removes it.
     */
    private fun joinConferenceRoom(hostId: Long, userId: String, isOwner: Boolean): Maybe<String> {
        return api.startConferenceCall(hostId, "")
            .delay(500, TimeUnit.MILLISECONDS)
            .observeOn(Schedulers.io())
            .andThen(
                api.joinWebRTC(
                    config.webrtcAppKey,
                    hostId.toString(),
                    WebRtcJoinRequest(userId, if (isOwner) "host" else "participant")
                ).map(ServerUrlExtractor).toMaybe()
            )
            .doOnSuccess {
                val joinedCalls = prefs.webRtcJoinedCalls
                prefs.webRtcJoinedCalls = if (!joinedCalls.contains(hostId.toString())) {
                    joinedCalls + hostId.toString()
                } else {
                    joinedCalls
                }
            }
            .subscribeOn(Schedulers.io())
    }

    /**
     * The meeting id leaves the stored set only when the leave succeeds, so a failed leave stays
     * listed for leaveAllSessionsForUser. Completion is delivered on the main thread.
     */
    private fun leaveWebRtc(meetingId: String, userId: String): Completable {
        return api
            .leaveWebRTC(config.webrtcAppKey, meetingId, userId)
            .subscribeOn(Schedulers.io())
            .doOnComplete {
                prefs.webRtcJoinedCalls -= meetingId
            }
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Reports the reason together with the platform name and the app version name; the outcome is
     * ignored.
     */
    private fun reportWebRtcError(meetingId: String, userId: String, message: String) {
        api
            .reportWebRTCError(
                config.webrtcAppKey,
                meetingId,
                userId,
                WebRtcReportRequest(message, "android", device.versionName)
            )
            .subscribeOn(Schedulers.io())
            .subscribe(ReportCompleteAction, ReportErrorConsumer)
            .ignoreResult()
    }

    /**
     * quality and ease are passed as strings in the leading arguments, and quality also appears
     * inside the body. lastCallInfo is cleared only on success, so after a failed send the call
     * can still be rated.
     */
    fun sendFeedback(
        quality: Int,
        ease: Int,
        image: Int,
        noise: Int,
        comment: String?
    ) {
        api
            .sendWebRTCFeedback(
                config.webrtcAppKey,
                quality.toString(),
                ease.toString(),
                WebRtcFeedbackRequest(
                    WebRtcFeedbackRequest.Feedback(noise, comment, quality, image)
                )
            )
            .subscribeOn(Schedulers.io())
            .subscribe(Action { lastCallInfo = null }, FeedbackErrorConsumer)
            .ignoreResult()
    }

    /**
     * Record of a finished call for the feedback step: the room id, the local user id stored as
     * peerId, and the participant count at the time it was saved.
     */
    class CallSnapshot(
        val roomId: Long,
        val peerId: Long,
        val userCount: Int
    )

    /**
     * Receives the client's events and changes the enclosing manager's session, maps and flags
     * directly.
     */
    private inner class CallEventListener : NNRTCCallback {
        override fun onCallJoin(peerId: String) {
            if (LogConfig.level >= 2) {
                Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} onCallJoin $peerId")
            }
        }

        /**
         * Removes the peer's video track and participant entry before emitting the peer's id. When
         * a conference drops to one participant, for example from [5, 9] to [9], the waiting tone
         * starts again.
         */
        override fun onCallLeave(peerId: String) {
            if (LogConfig.level >= 2) {
                Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} onCallLeave $peerId")
            }
            val uid = parseUserId(peerId)
            remoteVideoTracks = remoteVideoTracks - uid
            sessionInfo = sessionInfo.withoutParticipant(uid)
            peerChangedSubject.onNext(uid)
            if (sessionInfo.isConference && sessionInfo.participantIds.size == 1) {
                playWaitingSound(true)
            }
        }

        /**
         * Marks the call connected, which stops the outgoing timer from hanging up and allows a
         * feedback snapshot. An INCOMING session becomes CONNECTED here rather than in onConnect.
         * The ring stops for every call, and conferences also play the join chime.
         */
        override fun onCallStart(peerId: String) {
            if (LogConfig.level >= 2) {
                Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} onCallStart $peerId")
            }
            callConnected = true
            if (sessionInfo.state == CallInfo.CallState.INCOMING) {
                sessionInfo = sessionInfo.toConnected()
                notificationCreator.showCallBackNotification(context, false, true)
            }
            stopAllSound()
            if (sessionInfo.isConference) {
                playJoinSound()
            }
            // A peer is added only if it is new, so a repeated start for the same peer emits
            // nothing.
            val uid = parseUserId(peerId)
            if (!sessionInfo.participantIds.contains(uid)) {
                sessionInfo = sessionInfo.withParticipant(uid)
                peerChangedSubject.onNext(uid)
            }
        }

        override fun onCallStop(peerId: String) {
            if (LogConfig.level >= 2) {
                Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} onCallStop $peerId")
            }
        }

        override fun onCallTalking(peerId: String, decibel: Float) {
            if (LogConfig.level >= 2) {
                Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} onCallTalking $peerId $decibel")
            }
            peerTalkSubject.onNext(parseUserId(peerId) to decibel)
        }

        override fun onCallVideoAvailable(peerId: String, videoTrack: VideoTrack) {
            if (LogConfig.level >= 2) {
                Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} onCallVideoAvailable $peerId")
            }
            // A later track for the same peer replaces the earlier one.
            remoteVideoTracks += parseUserId(peerId) to videoTrack
        }

        override fun onCallVideoPause(peerId: String) {
            if (LogConfig.level >= 2) {
                Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} onCallVideoPause $peerId")
            }
            // Only the participant's video flag changes; the stored track stays in
            // remoteVideoTracks.
            sessionInfo = sessionInfo.withParticipantVideo(parseUserId(peerId), false)
        }

        override fun onCallVideoResume(peerId: String) {
            if (LogConfig.level >= 2) {
                Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} onCallVideoResume $peerId")
            }
            sessionInfo = sessionInfo.withParticipantVideo(parseUserId(peerId), true)
        }

        override fun onCallVideoUnavailable(peerId: String) {
            if (LogConfig.level >= 2) {
                Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} onCallVideoUnavailable $peerId")
            }
            sessionInfo = sessionInfo.withParticipantVideo(parseUserId(peerId), false)
        }

        /**
         * The starting state decides the step. JOINING becomes JOINED and waits for others.
         * OUTGOING becomes CONNECTED, invites the opponent and arms the timer. INCOMING rings and
         * opens CallActivity. Any other state ignores the event.
         */
        override fun onConnect() {
            if (LogConfig.level >= 2) {
                Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} onConnect")
            }
            when (sessionInfo.state) {
                CallInfo.CallState.JOINING -> {
                    sessionInfo = sessionInfo.toJoined()
                    playWaitingSound(true)
                    notificationCreator.showCallBackNotification(context, sessionInfo.isVideo, true)
                }
                CallInfo.CallState.OUTGOING -> {
                    sessionInfo = sessionInfo.toConnected()
                    // A roomId of 0 is treated as no room, so no invitation goes out; a null
                    // server skips the invite as well.
                    val conferenceId = if (sessionInfo.roomId != 0L) sessionInfo.roomId else null
                    val server = sessionInfo.server
                    if (conferenceId != null && server != null) {
                        inviteUsersToCall(listOf(sessionInfo.opponentId), conferenceId, server)
                    }
                    playWaitingSound(false)
                    notificationCreator.showCallBackNotification(context, false, true)

                    // end call automatically if it is not connected in one minute; endCall
                    // disposes it, so it never hangs up a later call
                    callTimer = Observable
                        .timer(1, TimeUnit.MINUTES)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer {
                            if (!callConnected) {
                                hangUp()
                            }
                        }, TimerErrorConsumer)
                }
                CallInfo.CallState.INCOMING -> {
                    // Set before ringing so that a disconnect without acceptCall is reported as a
                    // missed call.
                    hangUpPending = true
                    startRinging()
                    // Android requires this flag when startActivity is called from a context that
                    // is not an Activity, which this manager's context may be.
                    val intent = Intent(context, CallActivity::class.java)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    notificationCreator.showIncomingCallNotification(context)
                }
                else -> {
                    // NOOP
                }
            }
        }

        /**
         * A failed connection ends the call through the same path as a user hang-up.
         */
        override fun onConnectFail() {
            if (LogConfig.level >= 2) {
                Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} onConnectFail")
            }
            hangUp()
        }

        /**
         * Dismisses the ongoing notification. If the incoming call was never accepted, it shows
         * one missed-call notification and clears the flag so it cannot repeat, then ends the
         * call.
         */
        override fun onDisconnect() {
            if (LogConfig.level >= 2) {
                Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} onDisconnect")
            }
            notificationCreator.dismissCallNotification(context)
            if (hangUpPending) {
                hangUpPending = false
                notificationCreator.showMissedCallNotification(context)
            }
            hangUp()
        }

        /**
         * Errors do not end the call. Conferences report the reason through the API, and
         * one-to-one calls log it as an exception.
         */
        override fun onError(reason: String) {
            if (LogConfig.level >= 2) {
                Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} onError $reason")
            }
            if (sessionInfo.isConference) {
                reportWebRtcError(
                    meetingId = sessionInfo.roomId.toString(),
                    userId = sessionInfo.userId.toString(),
                    message = reason
                )
            } else {
                analytics.logException(IllegalStateException(reason))
            }
        }
    }

    /**
     * Empty handlers shared by the fire-and-forget subscriptions. Passing an error consumer keeps
     * failures from reaching RxJava's global error handler.
     */
    private object TimerErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {}
    }

    private object InviteCallCompleteAction : Action {
        override fun run() {}
    }

    private object InviteCallErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {}
    }

    private object FinishCallCompleteAction : Action {
        override fun run() {}
    }

    private object FinishCallErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {}
    }

    private object LeaveCallCompleteAction : Action {
        override fun run() {}
    }

    private object LeaveCallErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {}
    }

    private object InviteUserCompleteAction : Action {
        override fun run() {}
    }

    private object InviteUserErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {}
    }

    private object ReportCompleteAction : Action {
        override fun run() {}
    }

    private object ReportErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {}
    }

    private object FeedbackErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {}
    }

    /**
     * Extracts the media server URL from a join response. A missing level anywhere in the chain
     * throws, and the join Maybe delivers that as an error.
     */
    private object ServerUrlExtractor : Function<JoinWebRTCRoomResponse, String> {
        override fun apply(response: JoinWebRTCRoomResponse): String {
            return response.roomUsers?.room?.server?.url ?: throw IllegalStateException("server is empty")
        }
    }
}
