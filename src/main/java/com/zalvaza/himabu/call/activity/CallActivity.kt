package com.zalvaza.himabu.call.activity

import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.call.CallInfo
import com.zalvaza.himabu.call.CallManager
import com.zalvaza.himabu.call.dialog.CallInviteDialog
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.util.PermissionHelper
import com.zalvaza.himabu.util.loadUserAvatar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import org.koin.android.ext.android.inject

/**
 * Voice call screen for one-to-one calls (incoming and outgoing) and voice conferences. It only
 * shows the session CallManager holds; the call itself lives on in CallManager while this screen
 * is paused, shown as the floating overlay.
 *
 * The views are built here (no layout file): avatar, name, state text, elapsed time, the
 * participant icons of a conference, and the accept / mic / speaker / hang-up buttons.
 */
class CallActivity : BaseActivity() {

    private val callManager: CallManager by inject()

    private var stateSubscription: Disposable? = null
    private var peerSubscription: Disposable? = null

    /**
     * Users seen during this call, kept so the feedback screen can recommend them after
     * CallManager has dropped its cache.
     */
    private val seenUsers = linkedMapOf<Long, User>()
    private var finishing = false

    private lateinit var avatarView: ImageView
    private lateinit var nameText: TextView
    private lateinit var stateText: TextView
    private lateinit var timeView: Chronometer
    private lateinit var participantsLayout: LinearLayout
    private lateinit var acceptButton: ImageView
    private lateinit var micButton: ImageView
    private lateinit var speakerButton: ImageView
    private lateinit var hangButton: ImageView
    private lateinit var inviteButton: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The call screen wakes the device and shows over the lock screen, as the video call does.
        with(window) {
            addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
            addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
            addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        }
        setContentView(buildContentView())
        title = ""

        // Nothing to show when the call ended before this screen opened.
        if (callManager.sessionInfo.state == CallInfo.CallState.IDLE) {
            finish()
            return
        }
        updateSession(callManager.sessionInfo)
        PermissionHelper.checkOverlayPermission(this)
    }

    override fun onResume() {
        super.onResume()
        callManager.releaseCallOverlay()
        stateSubscription = callManager.sessionInfoObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ updateSession(it) }, IgnoreError)
        peerSubscription = callManager.peerChangedObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ updateSession(callManager.sessionInfo) }, IgnoreError)
        updateSession(callManager.sessionInfo)
    }

    override fun onPause() {
        super.onPause()
        // While the call goes on behind other screens it is shown as the floating overlay.
        if (!finishing) {
            callManager.showCallOverlay(this, false, callManager.remoteUserIcons.filterNotNull())
        }
        stateSubscription?.dispose()
        stateSubscription = null
        peerSubscription?.dispose()
        peerSubscription = null
    }

    private fun buildContentView(): View {
        val padding = dpToPx(16f)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(padding, padding * 3, padding, padding * 2)
        }
        val avatarSize = dpToPx(120f)
        avatarView = ImageView(this).apply {
            id = R.id.imageProfileIcon
            setOnClickListener { openOpponentProfile() }
        }
        root.addView(avatarView, LinearLayout.LayoutParams(avatarSize, avatarSize))
        nameText = TextView(this).apply {
            id = R.id.textUsername
            textSize = 22f
            gravity = Gravity.CENTER
            setPadding(0, padding, 0, 0)
        }
        root.addView(nameText, wrapParams())
        stateText = TextView(this).apply {
            id = R.id.textMessageWaiting
            gravity = Gravity.CENTER
        }
        root.addView(stateText, wrapParams())
        timeView = Chronometer(this).apply {
            id = R.id.chronometer
            visibility = View.INVISIBLE
        }
        root.addView(timeView, wrapParams())
        participantsLayout = LinearLayout(this).apply {
            id = R.id.recyclerParticipants
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(0, padding, 0, padding)
        }
        root.addView(participantsLayout, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        val buttonSize = dpToPx(64f)
        val buttons = LinearLayout(this).apply {
            id = R.id.buttonLayout
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        fun button(viewId: Int, iconRes: Int, onClick: () -> Unit) = ImageView(this).apply {
            id = viewId
            setImageResource(iconRes)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setOnThrottledClickListener { onClick() }
            buttons.addView(this, LinearLayout.LayoutParams(buttonSize, buttonSize).apply {
                leftMargin = padding / 2
                rightMargin = padding / 2
            })
        }
        micButton = button(R.id.buttonMicOff, R.drawable.ic_mic_mute) { toggleMic() }
        speakerButton = button(R.id.buttonSpeakerOn, R.drawable.ic_speaker) { toggleSpeaker() }
        inviteButton = button(R.id.buttonInvite, R.drawable.ic_user_plus) { openInviteDialog() }
        acceptButton = button(R.id.buttonAccept, R.drawable.ic_call) { callManager.acceptCall() }
        hangButton = button(R.id.buttonHang, R.drawable.ic_call_hang) { callManager.hangUp() }
        root.addView(buttons, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        return root
    }

    private fun wrapParams() = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

    /**
     * Conferences can invite more people; a call without a group lists the user's followings.
     */
    private fun openInviteDialog() {
        val dialog = with(callManager.sessionInfo) {
            // roomId is the conference id of a conference session; a null groupId is passed as 0.
            CallInviteDialog.newInstance(roomId, groupId ?: 0, participantIds)
        }
        dialog.show(supportFragmentManager, "dialog")
    }

    private fun toggleMic() {
        callManager.isMicrophoneOn = !callManager.isMicrophoneOn
        updateButtonStates()
    }

    private fun toggleSpeaker() {
        callManager.isSpeakerOn = !callManager.isSpeakerOn
        updateButtonStates()
    }

    private fun updateButtonStates() {
        // The mic button is activated while muted, the speaker button while the speaker is on.
        micButton.isActivated = !callManager.isMicrophoneOn
        speakerButton.isActivated = callManager.isSpeakerOn
        speakerButton.setImageResource(
            if (callManager.isSpeakerOn) R.drawable.ic_speaker else R.drawable.ic_speaker_mute
        )
    }

    private fun updateSession(session: CallInfo) {
        if (session.state == CallInfo.CallState.IDLE) {
            finishAfterCall()
            return
        }
        // Only an incoming call that is still ringing can be accepted.
        acceptButton.visibility =
            if (session.state == CallInfo.CallState.INCOMING) View.VISIBLE else View.GONE

        stateText.text = when (session.state) {
            CallInfo.CallState.INCOMING -> getString(R.string.call_incoming)
            CallInfo.CallState.OUTGOING, CallInfo.CallState.JOINING -> getString(R.string.common_connecting)
            CallInfo.CallState.JOINED ->
                if (session.participantIds.size > 1) {
                    getString(R.string.call_info_joining_amount, session.participantIds.size.toString())
                } else {
                    getString(R.string.call_info_welcome)
                }
            else -> ""
        }

        val connected = session.state == CallInfo.CallState.CONNECTED ||
                session.state == CallInfo.CallState.JOINED
        if (connected && timeView.visibility != View.VISIBLE) {
            // startTime is set by CallManager on connect or join, so the clock survives a reopen.
            timeView.base = SystemClock.elapsedRealtime() - session.getElapsedTime()
            timeView.visibility = View.VISIBLE
            timeView.start()
        }

        inviteButton.visibility = if (session.isConference) View.VISIBLE else View.GONE
        if (session.isConference) {
            nameText.text = session.roomName ?: ""
            avatarView.visibility = View.GONE
            bindParticipants(session)
        } else {
            avatarView.visibility = View.VISIBLE
            participantsLayout.removeAllViews()
            withUser(session.opponentId) { user ->
                nameText.text = user.nickname
                imageLoader.loadUserAvatar(avatarView, user.profileIconThumbnail)
            }
        }
        updateButtonStates()
    }

    /**
     * One icon per participant other than this user, tagged with the user id so each icon is
     * made once and dropped when its user leaves.
     */
    private fun bindParticipants(session: CallInfo) {
        val remoteIds = session.participantIds.filter { it != session.userId }
        for (index in participantsLayout.childCount - 1 downTo 0) {
            val child = participantsLayout.getChildAt(index)
            if (child.tag !in remoteIds) participantsLayout.removeViewAt(index)
        }
        val iconSize = dpToPx(56f)
        remoteIds.forEach { participantId ->
            if (participantsLayout.findViewWithTag<View>(participantId) == null) {
                val icon = ImageView(this).apply {
                    tag = participantId
                    setOnClickListener { showParticipantMenu(participantId) }
                }
                participantsLayout.addView(icon, LinearLayout.LayoutParams(iconSize, iconSize).apply {
                    leftMargin = iconSize / 8
                    rightMargin = iconSize / 8
                })
                withUser(participantId) { user ->
                    participantsLayout.findViewWithTag<ImageView>(participantId)?.let {
                        imageLoader.loadUserAvatar(it, user.profileIconThumbnail)
                    }
                }
            }
        }
    }

    /**
     * A cached user is used at once; otherwise it is fetched, cached in CallManager and then used.
     */
    private fun withUser(userId: Long, action: (User) -> Unit) {
        if (userId == 0L) return
        val cached = callManager.getRemoteUser(userId)
        if (cached != null) {
            seenUsers[userId] = cached
            action(cached)
            return
        }
        addDisposable(
            api.getCallParticipant(userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    response.user?.let { user ->
                        callManager.putRemoteUser(userId, user)
                        seenUsers[userId] = user
                        action(user)
                    }
                }, IgnoreError)
        )
    }

    private fun showParticipantMenu(participantId: Long) {
        val session = callManager.sessionInfo
        // Only the owner of a conference may kick; everyone may open a profile.
        val actions = if (session.isOwner) {
            listOf(R.string.call_action_profile, R.string.call_action_kick)
        } else {
            listOf(R.string.call_action_profile)
        }
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setItems(actions.map { getString(it) }.toTypedArray()) { _, which ->
                when (actions[which]) {
                    R.string.call_action_profile -> navigator.openProfile(participantId, fromCall = true)
                    R.string.call_action_kick -> callManager.kickUser(participantId.toString())
                }
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun openOpponentProfile() {
        val opponentId = callManager.sessionInfo.opponentId
        if (opponentId != 0L) navigator.openProfile(opponentId, fromCall = true)
    }

    /**
     * The call ended: the screen closes a second later and, when CallManager kept a snapshot of a
     * connected call, the feedback screen opens with the users of this call.
     */
    private fun finishAfterCall() {
        if (finishing) return
        finishing = true
        timeView.stop()
        acceptButton.visibility = View.GONE
        hangButton.isEnabled = false
        hangButton.postDelayed({
            // CallManager saves the snapshot on the main looper right after the state goes IDLE.
            callManager.lastCallInfo?.let { snapshot ->
                CallFeedbackActivity.start(this, snapshot, seenUsers.values.toList())
            }
            finish()
        }, 1_000)
    }

    private object IgnoreError : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            // nop
        }
    }
}
