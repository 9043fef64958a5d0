/*
 * Job tests of one-to-one calls: a call rung by push and missed, the rating and follow after a
 * connected call, a call placed from a chat room's menu, and the timeout of an unanswered outgoing
 * call. pushRing turns the stub server's ring data into an FCM RemoteMessage handed straight to a
 * fresh PushNotificationService. openCallableRoom seeds five alternating messages, opens the room
 * from the chat tab and pauses the choreographer; the @After undoes that pause. The last test
 * swaps RxJava's computation scheduler for a TestScheduler to move the call's wait by hand, and
 * restores it in finally.
 */
package com.zalvaza.himabu.call

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.bralevio.himabuThai.R
import com.google.firebase.messaging.RemoteMessage
import com.zalvaza.himabu.chat.ChatAppTest
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.call.activity.CallActivity
import com.zalvaza.himabu.chat.activity.ChatActivity
import com.zalvaza.himabu.call.activity.CallFeedbackActivity
import com.zalvaza.himabu.fcm.PushNotificationService
import com.zalvaza.himabu.profile.activity.ProfileActivity
import com.willy.ratingbar.BaseRatingBar
import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import org.robolectric.shadows.ShadowDialog
import stubserver.postMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowChoreographer
import org.koin.standalone.get
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubUser
import stubserver.ringFrom

/** F5 a one-to-one call from a chat room and one that rings from a push, F7 the feedback after a connected call. */
class IndividualCallJobTest : ChatAppTest() {

    /**
     * Read on each use, so the current test's application is always used.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val callManager get() = get<CallManager>()

    /**
     * Grants only the microphone, since these calls carry no video.
     */
    private fun logIn(nickname: String): StubUser {
        val (user, token) = server.createAccount(nickname, "device-$nickname")
        get<AccountManager>().login(user.id, token)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        return user
    }

    /** [caller] rings [me]: the server's invite_call push reaches the app as FCM delivers it. */
    private fun ring(caller: StubUser, me: StubUser): Long {
        // Returns the room id of the session the push set up, read once the call screen has been
        // started.
        pushRing(caller, me)
        awaitUntil { shadowOf(app).peekNextStartedActivity()?.component?.className == CallActivity::class.java.name }
        return callManager.sessionInfo.roomId
    }

    private fun pushRing(caller: StubUser, me: StubUser) {
        val push = server.ringFrom(caller.id, me.id)
        // Each key and value of the push becomes a string extra, the form FCM data messages arrive
        // in.
        val bundle = Bundle().apply { push.forEach { (key, value) -> putString(key, value) } }
        Robolectric.buildService(PushNotificationService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
    }

    /** [me]'s room with [friend], holding enough messages from each side for a call, opened from the chat tab. */
    private fun openCallableRoom(me: StubUser, friend: StubUser): Pair<Long, ChatActivity> {
        val room = server.createChatRoom(me.id, friend.id).id
        // Five messages, from the friend first and last, numbered "Hi 0" to "Hi 4". The wait below
        // is for the last one.
        listOf(friend.id, me.id, friend.id, me.id, friend.id).forEachIndexed { n, id -> server.postMessage(room, id, "Hi $n") }
        val chat = openRoomFromChatTab(friend.nickname)
        awaitUntil { row(chat.window.decorView, "Hi 4") != null }
        // The call's bubble pulses while the call can be joined: frames wait for the clock (else idle() runs that loop for ever).
        ShadowChoreographer.setPaused(true)
        return room to chat
    }

    /** The room's call button, and Call in its confirmation. */
    private fun confirmCall(chat: ChatActivity) {
        tapMenuItem(chat, R.string.menu_call)
        idleFor(100) // the dialog takes a tap once drawn
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** A test that let frames wait for the clock lets them run again. */
    @After
    fun framesRunAgain() = ShadowChoreographer.setPaused(false)

    /**
     * The notification posted under the tag "call" with id 0, or null if there is none.
     */
    private fun callNotification(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification("call", 0)

    @Test
    fun anIncomingCallRingsAndAMissedOneLeavesANotice() {
        val me = logIn("Dao")
        val caller = server.createAccount("Win", "device-Win").first
        val room = ring(caller, me)
        val call = opened(CallActivity::class.java).get()
        awaitUntil { call.findViewById<View>(R.id.buttonAccept).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.call_incoming), call.findViewById<android.widget.TextView>(R.id.textMessageWaiting).text)

        // The caller leaves before any answer, which ends the session in IDLE and posts a
        // missed-call notice.
        server.calls.signalling.leave(room.toString(), caller.id)
        awaitUntil { callManager.sessionInfo.state == CallInfo.CallState.IDLE }
        assertEquals(app.getString(R.string.call_missed), shadowOf(callNotification()).contentText)
    }

    @Test
    fun afterAnAcceptedCallTheRatingReachesTheRoomsServiceAndThePartnerCanBeFollowed() {
        val me = logIn("Pim")
        val caller = server.createAccount("Ice", "device-Ice").first
        val room = ring(caller, me)
        val call = opened(CallActivity::class.java).get()
        tap(call.findViewById(R.id.buttonAccept))
        awaitUntil { callManager.sessionInfo.state == CallInfo.CallState.CONNECTED }
        awaitUntil { call.findViewById<android.widget.TextView>(R.id.textUsername).text == caller.nickname }
        // The partner's profile from the avatar: Back returns to this call screen, opening no other.
        clockOffset += 2_000
        tap(call.findViewById(R.id.imageProfileIcon))
        val profile = opened(ProfileActivity::class.java).get().apply { onBackPressed() }
        // Back finishes the profile and starts no other screen.
        assertTrue(profile.isFinishing && shadowOf(app).nextStartedActivity == null)
        tap(call.findViewById(R.id.buttonHang))
        // More than a second of idling, after which the feedback screen has been started.
        idleFor(1_100)

        val feedback = opened(CallFeedbackActivity::class.java).get()
        // Presses the middle of the rating bar. The assertion below expects the rating 3.
        press(feedback.findViewById<BaseRatingBar>(R.id.ratingBar))
        feedback.findViewById<EditText>(R.id.commentEditText).setText("Echo")
        tap(feedback.findViewById(R.id.buttonAction))
        awaitUntil { server.calls.feedbacks.any { it.user == me.id.toString() } }
        val sent = server.calls.feedbacks.single { it.user == me.id.toString() }
        // Room id, rating and comment, all stored as strings by the rooms service.
        assertEquals(listOf(room.toString(), "3", "Echo"), listOf(sent.room, sent.fields["rating"], sent.fields["comment"]))

        // After feedback, a follow-recommend dialog offers the caller, and its button follows
        // them.
        click(feedback.supportFragmentManager.findFragmentByTag("recommend_follow_dialog")!!.requireView().findViewById(R.id.buttonFollow))
        awaitUntil { caller.id in me.followings }
    }

    @Test
    fun theCallButtonOfAChatRoomCallsThePartnerWhoAnswersAndHangsUp() {
        val me = logIn("Tae")
        val friend = server.createAccount("Noon", "device-Noon").first
        val (room, chat) = openCallableRoom(me, friend)
        confirmCall(chat)

        // Waits for both the CONNECTED state and a push to the friend. The server is read under
        // its own lock, as requests reach it off the main thread.
        awaitFrames { callManager.sessionInfo.state == CallInfo.CallState.CONNECTED && synchronized(server) { server.calls.pushes.any { it.userId == friend.id } } }
        val call = opened(CallActivity::class.java).get()
        // The call is posted in the room as an "individual_call" message carrying the conference
        // id.
        val conference = server.chat.messages.single { it.roomId == room && it.type == "individual_call" }.conferenceCallId!!
        assertEquals(conference, callManager.sessionInfo.roomId)
        // The friend answers peer-to-peer.
        server.calls.signalling.joinPartner(conference.toString(), friend.id, peerToPeer = true)
        awaitFrames { friend.id in callManager.sessionInfo.participantIds }
        server.calls.signalling.leave(conference.toString(), friend.id)
        awaitFrames { callManager.sessionInfo.state == CallInfo.CallState.IDLE }
        // More than a second after the session goes IDLE, the call screen is finishing.
        idleFor(1_100)
        assertTrue(call.isFinishing)
    }

    /** The minute an outgoing call waits for an answer ends no later call, and a ring refused during an answered call leaves it on. */
    @Test
    fun theMinuteWithoutAnAnswerEndsOnlyTheCallItWasSetFor() {
        val me = logIn("Fah")
        val friend = server.createAccount("Mek", "device-Mek").first
        val other = server.createAccount("Joy", "device-Joy").first
        // The call's wait now runs only when passes advances this scheduler.
        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        try {
            val chat = openCallableRoom(me, friend).second
            // Places a call to Mek and returns its room id once connected.
            val callMek = {
                confirmCall(chat)
                awaitFrames { callManager.sessionInfo.state == CallInfo.CallState.CONNECTED }
                idleFor(100)
                callManager.sessionInfo.roomId
            }
            // Advances the scheduler, then idles 100 ms so work it posts to the main thread runs.
            val passes = { seconds: Long -> clock.advanceTimeBy(seconds, TimeUnit.SECONDS); idleFor(100) }

            callMek()
            // Thirty of the first call's sixty seconds pass before the hang-up.
            passes(30)
            val call = opened(CallActivity::class.java).get()
            idleFor(100)
            tap(call.findViewById(R.id.buttonHang))
            awaitFrames { callManager.sessionInfo.state == CallInfo.CallState.IDLE }
            idleFor(1_100)
            val conference = callMek()
            passes(30) // the first call's minute
            // Sixty seconds have now passed since the first call started, and the second call is
            // still connected.
            assertEquals(CallInfo.CallState.CONNECTED, callManager.sessionInfo.state)

            server.calls.signalling.joinPartner(conference.toString(), friend.id, peerToPeer = true)
            awaitFrames { friend.id in callManager.sessionInfo.participantIds }
            pushRing(other, me) // refused: the phone is in a call
            passes(30) // this call's minute
            // Sixty seconds since the second call started, and after the refused ring, the
            // answered call is still connected with its partner.
            assertTrue(callManager.sessionInfo.state == CallInfo.CallState.CONNECTED && friend.id in callManager.sessionInfo.participantIds)

            server.calls.signalling.leave(conference.toString(), friend.id)
            awaitFrames { callManager.sessionInfo.state == CallInfo.CallState.IDLE }
        } finally {
            // Runs even when the test fails, so later tests get RxJava's default schedulers.
            RxJavaPlugins.setComputationSchedulerHandler(null)
        }
    }
}
