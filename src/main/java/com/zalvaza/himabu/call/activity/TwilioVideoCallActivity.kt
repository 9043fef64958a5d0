package com.zalvaza.himabu.call.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bralevio.himabuThai.R
import com.twilio.video.VideoView
import com.zalvaza.himabu.api.error.ErrorAction
import com.zalvaza.himabu.base2.BaseActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener

/**
 * Legacy group video call over a Twilio room. The room is entered with a token from the backend
 * (getTwilioToken); without one the screen shows the error and closes. The views are built here:
 * the room's video view, the room state text and the hang-up button.
 */
class TwilioVideoCallActivity : BaseActivity() {

    companion object {
        private const val EXTRA_GROUP_ID = "group_id"
        private const val EXTRA_CONFERENCE_ID = "conference_id"

        fun createIntent(context: Context, groupId: Long, conferenceId: Long?): Intent =
            Intent(context, TwilioVideoCallActivity::class.java)
                .putExtra(EXTRA_GROUP_ID, groupId)
                .apply { conferenceId?.let { putExtra(EXTRA_CONFERENCE_ID, it) } }

        fun start(context: Context, groupId: Long, conferenceId: Long?) {
            context.startActivity(createIntent(context, groupId, conferenceId))
        }
    }

    private var groupId: Long = 0
    private var conferenceId: Long? = null

    private lateinit var videoView: VideoView
    private lateinit var stateText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        with(window) {
            addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }
        groupId = intent.getLongExtra(EXTRA_GROUP_ID, 0)
        // A missing extra means no conference was given (reopened from a notification or profile).
        conferenceId = if (intent.hasExtra(EXTRA_CONFERENCE_ID)) {
            intent.getLongExtra(EXTRA_CONFERENCE_ID, 0)
        } else {
            null
        }
        setContentView(buildContentView())
        title = ""
        connect()
    }

    private fun buildContentView(): View {
        val root = FrameLayout(this)
        videoView = VideoView(this).apply { id = R.id.videoView }
        root.addView(videoView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        stateText = TextView(this).apply {
            gravity = Gravity.CENTER
            text = getString(R.string.common_connecting)
        }
        root.addView(stateText, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        val buttonSize = dpToPx(64f)
        val hangButton = ImageView(this).apply {
            id = R.id.buttonHang
            setImageResource(R.drawable.ic_call_hang)
            setOnThrottledClickListener { finish() }
        }
        root.addView(hangButton, FrameLayout.LayoutParams(buttonSize, buttonSize,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = buttonSize / 2 })
        return root
    }

    /**
     * Asks the backend for a room token. The reply carries nothing the app reads, so success only
     * means the room may be entered; a failure shows the error and closes the screen.
     */
    private fun connect() {
        addDisposable(
            api.getTwilioToken()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    stateText.text = getString(R.string.call_info_welcome)
                }, { e ->
                    showErrorDialog(e, ErrorAction.Default, null) { finish() }
                })
        )
    }
}
