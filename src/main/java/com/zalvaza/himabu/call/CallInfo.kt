/*
 * An immutable snapshot of one call's state, roles and participants. Each change returns a copy,
 * so holders replace their reference instead of mutating it. Moving to JOINED or CONNECTED resets
 * startTime, and getElapsedTime measures from that point.
 */
package com.zalvaza.himabu.call

import app.qr.util.TimeUtils

data class CallInfo(
    val state: CallState = CallState.IDLE,
    val startTime: Long = 0L,

    val isConference: Boolean = false,
    val isVideo: Boolean = false,

    val isOwner: Boolean = false,
    val fromPost: Boolean = false,
    val userId: Long = 0L,
    val opponentId: Long = 0L,
    val roomId: Long = 0L,

    val participantIds: List<Long> = listOf(),
    val participantIdsWithAvailableVideo: Set<Long> = setOf(),
    val roomName: String? = null,
    val groupId: Long? = null,

    val server: String? = null
) {
    /**
     * List plus allows duplicates, and minus removes only the first match. Adding id 5 twice and
     * then removing it once leaves one 5.
     */
    fun withParticipant(participantId: Long) =
        copy(participantIds = participantIds + participantId)

    fun withoutParticipant(participantId: Long) =
        copy(participantIds = participantIds - participantId)

    fun withParticipantVideo(participantId: Long, withVideo: Boolean) =
        if (withVideo) {
            // This is a Set, so adding an id twice or removing one that is absent changes nothing.
            copy(participantIdsWithAvailableVideo = participantIdsWithAvailableVideo + participantId)
        } else {
            copy(participantIdsWithAvailableVideo = participantIdsWithAvailableVideo - participantId)
        }

    fun toJoined() = copy(state = CallState.JOINED, startTime = TimeUtils.currentMillis())

    fun toConnected() = copy(state = CallState.CONNECTED, startTime = TimeUtils.currentMillis())

    /**
     * Only the state changes. startTime and the participants are kept.
     */
    fun toIdle() = copy(state = CallState.IDLE)

    /**
     * Before any toJoined or toConnected, startTime is 0, so the result is the raw current millis.
     */
    fun getElapsedTime() = TimeUtils.currentMillis() - startTime

    enum class CallState {
        IDLE,
        INCOMING,
        OUTGOING,
        JOINING,
        CONNECTED,
        JOINED
    }

    companion object
}
