/*
 * Runs the video call screen: a bar of buttons drives the injected call manager, and a conference
 * layout keeps one video cover for each participant of the session. onResume subscribes to the
 * session and peer-change streams, and each emission calls updateParticipants on the main thread.
 * onPause disposes both subscriptions and shows a call overlay, which onResume releases again.
 * updateParticipants attaches the local cover once and creates remote covers tagged by participant
 * id. It drops covers of people who left, shows a waiting view while at most one participant is
 * present, and finishes the screen one second after the session turns IDLE.
 */
package com.zalvaza.himabu.call.activity

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.call.CallInfo
import com.zalvaza.himabu.call.CallManager
import com.zalvaza.himabu.call.customview.ConferenceLayout
import com.zalvaza.himabu.call.customview.VideoCoverView
import com.zalvaza.himabu.call.customview.VideoWaitingView
import com.zalvaza.himabu.call.dialog.CallInviteDialog
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.util.PermissionHelper
import com.zalvaza.himabu.util.setImageResourceWithNegativeMargin
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import org.koin.android.ext.android.inject
import app.imageloader.drawable.RoundedBackgroundDrawable as ColorBackground

class VideoCallActivity : BaseActivity() {
    private val schoolSystem: SchoolTypeConfig by inject()
    private val callManager: CallManager by inject()
    /**
     * Both subscriptions are set in onResume and disposed and nulled in onPause, so at most one of
     * each is live while the screen is resumed.
     */
    private var stateSubscription: Disposable? = null
    private var participantSubscription: Disposable? = null

    /** Kept: updateParticipants detaches and re-attaches these two, and a detached view is not found by id. */
    private val myVideoView by lazy { findViewById<VideoCoverView>(ViewIdResources.myVideoView) }
    /**
     * Inserted at index 0 while the call has at most one participant and removed otherwise; its
     * timers are stopped whenever it is removed or the screen winds down.
     */
    private val waitingView by lazy { findViewById<VideoWaitingView>(ViewIdResources.waitingView) }

    /**
     * Posted by toggleButtonLayout; it is removed on every toggle and in onDestroy, so a pending
     * hide never runs after a newer toggle or after destruction.
     */
    private val hideButtonsRunnable = Runnable {
        findViewById<LinearLayout>(ViewIdResources.buttonLayout).visibility = View.GONE
    }

    /**
     * Stops the waiting timers, dims the button bar to 80% opacity and posts finish on the hang-up
     * button's queue, so the screen closes about 1000 ms later.
     */
    private fun finishAfterDelay() {
        waitingView.stopTimers()
        findViewById<LinearLayout>(ViewIdResources.buttonLayout).alpha = .8f
        findViewById<ImageView>(ViewIdResources.buttonHang).postDelayed({
            finish()
        }, 1_000)
    }

    /**
     * Mirrors the local preview only while the front camera is active; it runs after a camera
     * switch completes and when the local cover is first attached.
     */
    private fun updateMyVideoMirror() {
        myVideoView.webRtcVideoView
            .setMirror(callManager.isFrontCamera)
    }

    /**
     * Must run before updateParticipants, because it detaches myVideoView, which
     * updateParticipants then re-attaches.
     */
    private fun setupButtons() {
        findViewById<ImageView>(ViewIdResources.buttonSwitchCamera).apply {
            setImageResourceWithNegativeMargin(R.drawable.ic_camera_switch)
            setOnClickAction {
                callManager.switchCamera {
                    updateMyVideoMirror()
                }
            }
        }
        findViewById<ImageView>(ViewIdResources.buttonMicMute).apply {
            setImageResourceWithNegativeMargin(R.drawable.ic_mic_mute)
            setOnClickAction(::toggleMic)
        }
        findViewById<ImageView>(ViewIdResources.buttonVideoMute).apply {
            setImageResourceWithNegativeMargin(R.drawable.ic_video_mute)
            setOnClickAction(::toggleVideo)
        }
        findViewById<ConferenceLayout>(ViewIdResources.videoLayoutView).apply {
            // updateParticipants binds the local cover and starts local rendering only when
            // indexOfChild reports it missing, so leaving it attached here would skip that setup.
            removeView(myVideoView)
            setOnClickAction(::toggleButtonLayout)
        }
        findViewById<ImageView>(ViewIdResources.buttonHang).apply {
            background = ColorBackground(resources, R.color.button_bg_red)
            setOnThrottledClickListener { callManager.hangUp() }
        }
        findViewById<ImageView>(ViewIdResources.buttonInvite).apply {
            setOnThrottledClickListener {
                val dialog = with(callManager.sessionInfo) {
                    // roomId is the conference id; a null groupId is passed as 0.
                    CallInviteDialog.newInstance(roomId, groupId ?: 0, participantIds)
                }
                dialog.show(supportFragmentManager, "dialog")
            }
        }
        // Forcing GONE and then toggling makes the bar start VISIBLE with the 3-second hide
        // already scheduled.
        findViewById<LinearLayout>(ViewIdResources.buttonLayout).apply {
            visibility = View.GONE
        }
        toggleButtonLayout()
    }

    private fun toggleButtonLayout() {
        val layout = findViewById<LinearLayout>(ViewIdResources.buttonLayout)
        layout.run {
            // Clearing the pending hide first keeps at most one hide queued, so repeated taps
            // restart the 3000 ms countdown instead of stacking. For example, GONE becomes VISIBLE
            // and posts a hide, while VISIBLE becomes GONE and posts nothing.
            removeCallbacks(hideButtonsRunnable)
            visibility = if (visibility == View.VISIBLE) View.GONE else View.VISIBLE
            if (visibility == View.VISIBLE) {
                postDelayed(hideButtonsRunnable, 3_000L)
            }
        }
    }

    private fun toggleMic() {
        with(callManager) {
            isMicrophoneOn = !isMicrophoneOn
            updateButtonStates()
        }
    }

    private fun toggleVideo() {
        with(callManager) {
            isVideoEnabled = !isVideoEnabled
            // The no-camera placeholder is allowed only once video has just been turned off.
            myVideoView
                .setIsNoCameraViewVisibleAllowed(!callManager.isVideoEnabled)
            updateButtonStates()
        }
    }

    /**
     * The mic button is activated when the microphone is off, but the video button is activated
     * when video is on, so the two flags have opposite senses.
     */
    private fun updateButtonStates() {
        with(callManager) {
            findViewById<ImageView>(ViewIdResources.buttonMicMute).isActivated = !isMicrophoneOn
            findViewById<ImageView>(ViewIdResources.buttonVideoMute).isActivated = isVideoEnabled
        }
    }

    /**
     * Views are added only when they are missing, so repeated calls with the same participant list
     * do not duplicate covers.
     */
    private fun updateParticipants() {
        val session = callManager.sessionInfo
        // An IDLE session skips all view updates and just closes the screen.
        if (session.state == CallInfo.CallState.IDLE) {
            finishAfterDelay()
            return
        }

        session.participantIds.forEach { participantId ->
            when (participantId) {
                session.userId -> {
                    // The local cover is attached and bound only the first time it is seen;
                    // currentUser is asserted non-null here.
                    if (findViewById<ConferenceLayout>(ViewIdResources.videoLayoutView)
                            .indexOfChild(myVideoView) < 0
                    ) {
                        findViewById<ConferenceLayout>(ViewIdResources.videoLayoutView)
                            .addView(myVideoView)
                        myVideoView.bind(navigator, profile, account, schoolSystem, account.currentUser!!, true)
                        updateMyVideoMirror()
                        callManager.renderLocalVideo(
                            myVideoView.webRtcVideoView
                        )
                    }
                }
                else -> {
                    // Remote covers are found by their Long participant-id tag, and a new cover is
                    // built only when none exists yet.
                    if (findVideoCover(participantId) == null) {
                        val videoView = VideoCoverView(this).apply {
                            tag = participantId
                        }
                        findViewById<ConferenceLayout>(ViewIdResources.videoLayoutView).addView(videoView)
                        callManager.renderRemoteVideo(videoView.webRtcVideoView, participantId)
                        videoView.setOnLongClickListener {
                            showKickDialog(participantId)
                            true
                        }
                        // The cover binds from the cached remote user. On a cache miss the
                        // participant is fetched on the io thread, cached, and bound on the main
                        // thread by looking the cover up again by tag, so a cover removed in the
                        // meantime is skipped. Errors and a null user leave the cover unbound.
                        callManager.getRemoteUser(participantId)?.let {
                            videoView.bind(navigator, profile, account, schoolSystem, it)
                        } ?: run {
                            addDisposable(
                                api.getCallParticipant(participantId)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe({ response ->
                                        response.user?.let { user ->
                                            callManager.putRemoteUser(participantId, user)
                                            findVideoCover(participantId)?.bind(navigator, profile, account, schoolSystem, user)
                                        }
                                    }, CallUserErrorIgnorer)
                            )
                        }
                    }
                }
            }
        }

        // Drop views of participants who left and refresh the camera state of the others
        findViewById<ConferenceLayout>(ViewIdResources.videoLayoutView).children.toList().forEach { view ->
            val tag = (view.tag as? Long)
            val shouldRemoved = tag !in session.participantIds
            if (view.id != R.id.myVideoView && view.id != R.id.waitingView && shouldRemoved) {
                findViewById<ConferenceLayout>(ViewIdResources.videoLayoutView).removeView(view)
            } else if(view is VideoCoverView) {
                // The placeholder is allowed for every cover whose tag is missing from the
                // video-available list.
                val isVideoAvailable = tag in session.participantIdsWithAvailableVideo
                view.setIsNoCameraViewVisibleAllowed(!isVideoAvailable)
            }
        }

        // Example: participantIds holding only the local user has size 1, so the waiting view is
        // inserted behind the covers at index 0 and animated. A second participant removes it and
        // stops its timers.
        if (session.participantIds.size > 1) {
            waitingView.stopTimers()
            findViewById<ConferenceLayout>(ViewIdResources.videoLayoutView).removeView(waitingView)
        } else {
            if (findViewById<ConferenceLayout>(ViewIdResources.videoLayoutView)
                    .indexOfChild(waitingView) < 0
            ) {
                findViewById<ConferenceLayout>(ViewIdResources.videoLayoutView).addView(waitingView, 0)
            }
            waitingView.startAnimations()
        }

        // Keeps the local cover last in child order after any adds.
        findViewById<ConferenceLayout>(ViewIdResources.videoLayoutView).bringChildToFront(myVideoView)
    }

    /**
     * The boxed Long id is matched against view tags by equals; a tagged view that is not a
     * VideoCoverView yields null.
     */
    private fun findVideoCover(id: Long): VideoCoverView? =
        findViewById<ConferenceLayout>(ViewIdResources.videoLayoutView).findViewWithTag<View>(id) as? VideoCoverView

    private fun showKickDialog(participantId: Long) {
        // Only the session owner may open this dialog, and never for their own cover; with no
        // current user it returns silently.
        val currentUser = account.currentUser ?: return
        val session = callManager.sessionInfo
        if (!session.isOwner || participantId == currentUser.id) {
            return
        }
        AlertDialog.Builder(this).apply {
            val idList = listOf(
                R.string.call_action_kick
            )
            // Index 0 is the single kick item; any other index is ignored.
            setItems(idList.map { getString(it) }.toTypedArray()) { dialog, which ->
                when (which) {
                    0 -> selectParticipant(participantId)
                    else -> {
                    }
                }
            }
            setNegativeButton(R.string.common_cancel, null)
        }.show()
    }

    private fun selectParticipant(id: Long) {
        // kickUser takes the participant id as a string.
        callManager.kickUser(id.toString())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_call)
        // These flags turn the screen on, keep it on and show the call above the lock screen.
        with(window) {
            addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
            addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
            addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        }
        setUpToolbar(findViewById<Toolbar>(ViewIdResources.toolbar), 0)
        title = ""
        setupButtons()
        // Runs after setupButtons has detached myVideoView, so the local cover gets attached and
        // bound here.
        updateParticipants()
        PermissionHelper.checkOverlayPermission(this)
    }

    override fun onDestroy() {
        findViewById<LinearLayout>(ViewIdResources.buttonLayout).removeCallbacks(hideButtonsRunnable)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // While the screen is in the background the overlay shows the non-null remote user icons.
        // Disposing both subscriptions then stops view updates until onResume.
        callManager.showCallOverlay(this, true, callManager.remoteUserIcons.filterNotNull())
        stateSubscription?.dispose()
        stateSubscription = null
        participantSubscription?.dispose()
        participantSubscription = null
    }

    override fun onResume() {
        super.onResume()
        // The overlay is released and both streams are resubscribed, so any change missed while
        // paused is applied on their next emission.
        callManager.releaseCallOverlay()
        stateSubscription = callManager.sessionInfoObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ state ->
                updateParticipants()
            }, CallStateErrorIgnorer)
        participantSubscription = callManager.peerChangedObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                updateParticipants()
            }, CallIdErrorIgnorer)
    }

    /**
     * These consumers swallow stream errors, but an RxJava stream still ends on error, so updates
     * from it stop until the next onResume subscribes again.
     */
    private object CallStateErrorIgnorer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            // nop
        }
    }

    private object CallIdErrorIgnorer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            // nop
        }
    }

    /**
     * Swallows errors from the participant fetch, which leaves that cover unbound.
     */
    private object CallUserErrorIgnorer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            // nop
        }
    }
}
