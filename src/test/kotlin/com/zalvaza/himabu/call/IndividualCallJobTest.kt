package com.zalvaza.himabu.call

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.bralevio.himabuThai.R
import com.google.firebase.messaging.RemoteMessage
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.call.activity.CallActivity
import com.zalvaza.himabu.call.activity.CallFeedbackActivity
import com.zalvaza.himabu.fcm.PushNotificationService
import com.willy.ratingbar.BaseRatingBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubUser
import stubserver.ringFrom

/** F5 a one-to-one call that rings from a push, F7 the feedback after a connected call. */
class IndividualCallJobTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()
    private val callManager get() = get<CallManager>()

    private fun logIn(nickname: String): StubUser {
        val (user, token) = server.createAccount(nickname, "device-$nickname")
        get<AccountManager>().login(user.id, token)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        return user
    }

    /** [caller] rings [me]: the server's invite_call push reaches the app as FCM delivers it. */
    private fun ring(caller: StubUser, me: StubUser): Long {
        val push = server.ringFrom(caller.id, me.id)
        val bundle = Bundle().apply { push.forEach { (key, value) -> putString(key, value) } }
        Robolectric.buildService(PushNotificationService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
        awaitUntil { shadowOf(app).peekNextStartedActivity()?.component?.className == CallActivity::class.java.name }
        return callManager.sessionInfo.roomId
    }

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
        tap(call.findViewById(R.id.buttonHang))
        idleFor(1_100)

        val feedback = opened(CallFeedbackActivity::class.java).get()
        press(feedback.findViewById<BaseRatingBar>(R.id.ratingBar))
        feedback.findViewById<EditText>(R.id.commentEditText).setText("Echo")
        tap(feedback.findViewById(R.id.buttonAction))
        awaitUntil { server.calls.feedbacks.any { it.user == me.id.toString() } }
        val sent = server.calls.feedbacks.single { it.user == me.id.toString() }
        assertEquals(listOf(room.toString(), "3", "Echo"), listOf(sent.room, sent.fields["rating"], sent.fields["comment"]))

        click(feedback.supportFragmentManager.findFragmentByTag("recommend_follow_dialog")!!.requireView().findViewById(R.id.buttonFollow))
        awaitUntil { caller.id in me.followings }
    }
}
