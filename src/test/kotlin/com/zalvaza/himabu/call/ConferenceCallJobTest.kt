/*
 * Job tests of call posts: creating one from the home screen, joining other users' calls from the
 * timeline, a host sheet or a group page, the video screens, invites, and the owner's controls.
 * logIn signs in through AccountManager and grants microphone and camera. liveCallOf seeds another
 * user's call post with its owner in the stub signalling room. Steps wait with awaitFrames while
 * the choreographer is paused, so animations advance only as the clock moves. The @After unpauses
 * it and empties every room, so no call outlives its test. roomOf gives a room's member ids as
 * strings, in join order.
 */
package com.zalvaza.himabu.call

import android.Manifest
import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.call.activity.CallActivity
import com.zalvaza.himabu.main.MainActivity
import com.zalvaza.himabu.post.create.CreatePostActivity
import com.zalvaza.himabu.post.customview.PostItemCallView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowChoreographer
import org.koin.standalone.get
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import com.zalvaza.himabu.profile.activity.ProfileActivity
import stubserver.StubConference
import com.zalvaza.himabu.call.activity.TwilioVideoCallActivity
import com.zalvaza.himabu.call.activity.VideoCallActivity
import com.zalvaza.himabu.call.customview.VideoCoverView
import androidx.recyclerview.widget.RecyclerView
import stubserver.StubUser
import stubserver.createCallPost
import com.zalvaza.himabu.group.activity.GroupActivity

/** F1-F4, F6: conference calls of call posts, over the rooms service and the signalling stand-in. */
class ConferenceCallJobTest : AppTest() {

    /**
     * Resolved from Koin on each read, so every test gets the instance its own setup registered.
     */
    private val callManager get() = get<CallManager>()

    /**
     * A live call's card animates for as long as it shows; frames wait for the clock (else idle() would run that loop
     * for ever), and the clock moves on while waiting.
     */
    @Before
    fun framesWaitForTheClock() = ShadowChoreographer.setPaused(true)

    /** Every call ends with its test: its partners leave, so no live call is left for other tests' timelines. */
    @After
    fun endCalls() {
        // Unpauses first, then makes every member of every conference room leave. Conferences are
        // keyed by id, and signalling rooms by that id as a string.
        ShadowChoreographer.setPaused(false)
        server.calls.conferences.keys.map { it.toString() }.forEach { room ->
            server.calls.signalling.members(room).forEach { server.calls.signalling.leave(room, it.toLong()) }
        }
    }

    /**
     * With vip set, vipUntil is one hour past the server's now; the video tests pass it. Login
     * takes the token directly, not an email and password.
     */
    private fun logIn(nickname: String, vip: Boolean = false): StubUser {
        val (user, token) = server.createAccount(nickname, "device-$nickname")
        if (vip) user.vipUntil = server.now() + 3600
        get<AccountManager>().login(user.id, token)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        return user
    }

    /**
     * Member ids as strings, in join order. Tests compare whole lists, so order matters.
     */
    private fun roomOf(conferenceId: Long) = server.calls.signalling.members(conferenceId.toString())

    /**
     * The first ImageView whose drawable was made from the given resource id. It throws
     * NoSuchElementException if the window has none.
     */
    private fun iconButton(activity: Activity, icon: Int) = views(activity.window.decorView).filterIsInstance<ImageView>()
        .first { it.drawable != null && shadowOf(it.drawable).createdFromResId == icon }

    @Test
    fun aVoiceCallPostFromTheHomeScreenJoinsItsCreatorIntoTheCall() {
        val me = logIn("Ploy")
        val main = launch(MainActivity::class.java)
        // Waits for a shown RecyclerView (the timeline) before tapping create.
        awaitFrames { views(main.window.decorView).any { it is RecyclerView && it.isShown } }
        click(main.findViewById(R.id.buttonCreateCall))
        // The composer was started for a result. The next line reads and drops the application's
        // record of a started activity, so later peeks on the application see only newer starts.
        val request = shadowOf(main).nextStartedActivityForResult
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val composer = Robolectric.buildActivity(CreatePostActivity::class.java, request.intent).setup().get()
        // Waits until layout gives the call icon a width, since tap acts on the view as laid out.
        awaitFrames { iconButton(composer, R.drawable.ic_call).width > 0 }
        tap(iconButton(composer, R.drawable.ic_call))
        press(views(composer.window.decorView).filterIsInstance<TextView>().first { it.text == composer.getString(R.string.common_send) })
        awaitFrames { composer.isFinishing }
        // Hands the composer's result to the home screen, as the system would on finish; the call
        // starts from there.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(composer).resultIntent)

        awaitFrames { callManager.sessionInfo.state == CallInfo.CallState.JOINED }
        val conference = server.calls.conferences.values.single { it.ownerId == me.id }
        // A voice call post leaves callType null, where video posts use "vdo".
        assertNull(conference.callType)
        assertEquals(me.id, server.content.posts.single { it.id == conference.postId }.userId)
        // Right after creation, only the creator is in the room.
        assertEquals(listOf(me.id.toString()), roomOf(conference.id))
        opened(CallActivity::class.java)
        callManager.hangUp()
        awaitFrames { roomOf(conference.id).isEmpty() }
    }

    /** Another user's call post, with its owner in the call. */
    private fun liveCallOf(nickname: String, callType: String? = null): Pair<StubUser, StubConference> {
        // The owner is a fresh account, not the logged-in user, so its card shows as someone
        // else's call.
        val owner = server.createAccount(nickname, "device-$nickname").first
        val conference = server.createCallPost(owner.id, "Talk with $nickname", callType)
        // The owner joins with video only for "vdo" calls.
        server.calls.signalling.joinPartner(conference.id.toString(), owner.id, video = callType == "vdo")
        return owner to conference
    }

    /**
     * Call cards currently shown, in view-tree order.
     */
    private fun shownCallViews(activity: Activity) = views(activity.window.decorView).filterIsInstance<PostItemCallView>().filter { it.isShown }

    /** From the home timeline: the first call card, then yes in the join confirmation. */
    private fun joinTheFirstCallCard() {
        val main = launch(MainActivity::class.java)
        awaitFrames { shownCallViews(main).isNotEmpty() }
        tap(shownCallViews(main).first())
        answerDialog(DialogInterface.BUTTON_POSITIVE)
    }

    /**
     * Clicks the given button of the latest dialog, which must be an AlertDialog, then idles so
     * the click's work runs.
     */
    private fun answerDialog(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    @Test
    fun aCallCardOnTheTimelineJoinsTheCallAfterTheConfirmation() {
        val (owner, conference) = liveCallOf("Nok")
        val me = logIn("Fai")
        joinTheFirstCallCard()

        // Waits for the owner to appear among the session's participants.
        awaitFrames { owner.id in callManager.sessionInfo.participantIds }
        // The owner joined first, then this user.
        assertEquals(listOf(owner.id.toString(), me.id.toString()), roomOf(conference.id))
        val call = opened(CallActivity::class.java).get()
        awaitFrames { call.findViewById<View>(R.id.recyclerParticipants).findViewWithTag<View>(owner.id) != null }
        callManager.hangUp()
        // Hanging up removes only this user, and the owner stays.
        awaitFrames { roomOf(conference.id) == listOf(owner.id.toString()) }
    }

    @Test
    fun liveCallsShowHowManyAreInThemAndAHostsSheetJoinsOne() {
        val (_, conference) = liveCallOf("Mint")
        // A second partner makes the count 2, the number the card and the sheet must show.
        server.calls.signalling.joinPartner(conference.id.toString(), server.createAccount("Jay", "device-Jay").first.id)
        logIn("Beam")
        val main = launch(MainActivity::class.java)
        val joining = main.getString(R.string.call_post_amount_joining, "2")
        // Some shown call card must hold a text equal to the formatted joining count for "2".
        awaitFrames { shownCallViews(main).any { card -> views(card).any { (it as? TextView)?.text == joining } } }
        // Presses the parent of the "Mint" title, which opens the host sheet rather than the join
        // confirmation.
        press(shownTexts(main.window.decorView, "Mint").first { it.id == R.id.textTitle }.parent as View)
        awaitFrames { ShadowDialog.getLatestDialog()?.let { shownTexts(it.window!!.decorView, "Talk with Mint").isNotEmpty() } == true }

        // The sheet's page: the host, the call's member count, and Join within reach; Yes joins the call.
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        // A text counts as seen only with the given id and with some part of it on screen.
        val seen = { text: String, id: Int -> shownTexts(sheet, text).any { it.id == id && it.getGlobalVisibleRect(Rect()) } }
        assertTrue(seen("Mint", R.id.textNickname) && seen(main.getString(R.string.call_info_joining_amount, "2"), R.id.textMember) && seen("Talk with Mint", R.id.textPost))
        // Exactly one Join button may be on screen.
        tap(views(sheet).single { it.id == R.id.buttonJoin && it.getGlobalVisibleRect(Rect()) })
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        // Three members: the owner, Jay and this user.
        awaitFrames { roomOf(conference.id).size == 3 }
        callManager.hangUp()
        awaitFrames { roomOf(conference.id).size == 2 }
    }

    @Test
    fun aVideoCallOpensTheVideoScreenWhoseInviteReachesAFollowing() {
        val (owner, conference) = liveCallOf("Jane", "vdo")
        val me = logIn("Tong", vip = true)
        val friend = server.createAccount("Pete", "device-Pete").first
        // Tong follows Pete, so Pete is among those the invite can reach.
        server.follow(me.id, friend.id)
        joinTheFirstCallCard()

        awaitFrames { owner.id in callManager.sessionInfo.participantIds }
        val video = opened(VideoCallActivity::class.java).get()
        awaitFrames { video.findViewById<View>(R.id.videoLayoutView).findViewWithTag<VideoCoverView>(owner.id) != null }
        // The screen takes a tap on a button a second after the last one.
        awaitFrames { video.supportFragmentManager.findFragmentByTag("dialog") != null || false.also { click(video.findViewById(R.id.buttonInvite)) } }
        // A lambda, so each call finds the fragment's current view.
        val invite = { video.supportFragmentManager.findFragmentByTag("dialog")!!.requireView() }
        awaitFrames { invite().findViewById<View>(R.id.inviteButton) != null }
        click(invite().findViewById(R.id.inviteButton))
        // The invite lands as a "conference_call_invite" activity for the friend, on this call's
        // post.
        awaitFrames { server.content.activities.any { it.userId == friend.id && it.type == "conference_call_invite" && it.postId == conference.postId } }
        callManager.hangUp()
        awaitFrames { roomOf(conference.id) == listOf(owner.id.toString()) }
    }

    @Test
    fun aVideoCallGoesToTheTwilioScreenWhileTheSettingsSaySo() {
        val (_, conference) = liveCallOf("Ploy", "vdo")
        // The setting "0" sends video calls to the Twilio screen.
        server.appSettings["is_on_webrtc_video"] = "0"
        logIn("Kai", vip = true)
        joinTheFirstCallCard()

        awaitFrames { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        val twilio = opened(TwilioVideoCallActivity::class.java).get()
        // The conference id travels as the "conference_id" long extra.
        assertEquals(conference.id, twilio.intent.getLongExtra("conference_id", 0))
        awaitFrames { shownTexts(twilio.window.decorView, twilio.getString(R.string.call_info_welcome)).isNotEmpty() }
    }

    @Test
    fun aGroupCallsInviteListsTheGroupsMembers() {
        val (owner, conference) = liveCallOf("Gift")
        val me = logIn("Bank")
        val member = server.createAccount("Earth", "device-Earth").first
        // A group owned by the call's owner, with this user and Earth added. The next line ties
        // the call post to it, so the group page lists the card.
        val group = server.createGroup(owner.id, "Night talk").apply { memberIds += listOf(me.id, member.id) }
        server.content.posts.single { it.id == conference.postId }.groupId = group.id
        // Opened through its own createIntent, not from the home screen.
        val page = Robolectric.buildActivity(GroupActivity::class.java, GroupActivity.createIntent(RuntimeEnvironment.getApplication(), group.id)).setup().get()
        awaitFrames { shownCallViews(page).isNotEmpty() }
        tap(shownCallViews(page).first())
        answerDialog(DialogInterface.BUTTON_POSITIVE)

        awaitFrames { owner.id in callManager.sessionInfo.participantIds }
        val call = opened(CallActivity::class.java).get()
        awaitFrames { call.supportFragmentManager.findFragmentByTag("dialog") != null || false.also { click(call.findViewById(R.id.buttonInvite)) } }
        val invite = { call.supportFragmentManager.findFragmentByTag("dialog")!!.requireView() }
        awaitFrames { invite().findViewById<View>(R.id.inviteButton) != null }
        // Earth is listed exactly once and is on screen.
        assertTrue(shownTexts(invite(), "Earth").single().getGlobalVisibleRect(Rect()))
        tap(invite().findViewById(R.id.inviteButton))
        awaitFrames { server.content.activities.any { it.userId == member.id && it.type == "conference_call_invite" && it.postId == conference.postId } }
        callManager.hangUp()
        awaitFrames { roomOf(conference.id) == listOf(owner.id.toString()) }
    }

    @Test
    fun theOwnerMutesTurnsVideoOffKicksAndHangsUp() {
        val me = logIn("Oil", vip = true)
        // This user owns the video call, and the test answers no confirmation dialog after tapping
        // the card.
        val conference = server.createCallPost(me.id, "My video call", "vdo")
        val main = launch(MainActivity::class.java)
        awaitFrames { shownCallViews(main).isNotEmpty() }
        tap(shownCallViews(main).first())
        awaitFrames { callManager.sessionInfo.state == CallInfo.CallState.JOINED }
        val video = opened(VideoCallActivity::class.java).get()
        val guest = server.createAccount("Guest", "device-Guest").first
        // The guest joins with video, so a cover view tagged with the guest's id appears.
        server.calls.signalling.joinPartner(conference.id.toString(), guest.id, video = true)
        val guestView = { video.findViewById<View>(R.id.videoLayoutView).findViewWithTag<VideoCoverView>(guest.id) }
        awaitFrames { guestView() != null }

        click(video.findViewById(R.id.buttonMicMute))
        // Muting turns the manager's microphone off and also marks the button activated.
        assertTrue(!callManager.isMicrophoneOn && video.findViewById<View>(R.id.buttonMicMute).isActivated)
        click(video.findViewById(R.id.buttonVideoMute))
        // Video off reaches the guest's signalling inbox as "video_off", and this user's own video
        // view then shows its no-camera view.
        awaitFrames { "video_off" in server.calls.signalling.inbox(conference.id.toString(), guest.id) }
        assertEquals(View.VISIBLE, video.findViewById<View>(ViewIdResources.myVideoView).findViewById<View>(R.id.noCameraView).visibility)
        guestView()!!.performLongClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        awaitFrames { guestView() == null && roomOf(conference.id) == listOf(me.id.toString()) }

        click(video.findViewById(R.id.buttonHang))
        // The owner's hang-up empties the room and ends the conference.
        awaitFrames { roomOf(conference.id).isEmpty() && !conference.active }
    }
}
