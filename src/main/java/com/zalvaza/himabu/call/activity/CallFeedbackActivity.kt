/*
 * Asks the user to rate a finished call from zero to five stars with an optional comment, sends
 * the feedback to the call manager and then closes or hands off to a follow-recommendation dialog.
 * The launcher packs room, peer, user count and, when present, recommended users as JSON into the
 * intent, and onCreate reads them back. The rating bar drives the button labels and comment
 * visibility. The main button either skips or submits. A five-star submission can turn the screen
 * into a one-time app-review prompt, after which the main button only leaves. Every exit path goes
 * through finishFeedback.
 */
package com.zalvaza.himabu.call.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import app.imageloader.drawable.RoundedBackgroundDrawable as RoundRectDrawable
import app.qr.util.TimeUtils
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.call.CallManager
import com.zalvaza.himabu.follow.recommend.CallRecommendedFollowDialog
import com.zalvaza.himabu.format.toJson
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.util.JsonParser
import jp.bralevio.android.utils.view.IntentUtils as ReviewUtils
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import kotlinx.android.synthetic.main.activity_chat_feedback.*
import org.koin.android.ext.android.inject
import java.util.concurrent.TimeUnit

class CallFeedbackActivity : BaseActivity() {
    private var roomId = 0
    private var userId = 0
    private var userCount = 0
    private var commentEnabled = false

    private val callManager: CallManager by inject()

    private var recommendUsers: List<User> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_feedback)

        // Missing extras default to 0, and submitFeedback sends nothing while either id is 0.
        roomId = intent.getLongExtra(EXTRA_ROOM_ID, 0).toInt()
        userId = intent.getLongExtra(EXTRA_USER_ID, 0).toInt()
        userCount = intent.getIntExtra(EXTRA_USER_COUNT, 0)

        val recommendUsersJson = intent.getStringExtra(EXTRA_RECOMMEND_USERS)
        if (recommendUsersJson != null) {
            recommendUsers = JsonParser.fromJson(recommendUsersJson, Array<User>::class.java).toList()
        }

        commentEditText.background = RoundRectDrawable(
            resources,
            R.color.transparent,
            R.color.white70,
            strokeWidth = 1F,
            cornerRadius = 10F)

        ratingBar.apply {
            numStars = 5
            stepSize = 1F
            setFilledDrawable(this@CallFeedbackActivity.getTintedDrawable(R.drawable.img_rating_star_selected))
            setEmptyDrawable(this@CallFeedbackActivity.getTintedDrawable(R.drawable.img_rating_star_unselected))
            setOnRatingChangeListener { _, rating, fromUser ->
                if (fromUser) {
                    // Only touches by the user update the buttons, not programmatic rating
                    // changes.
                    updateButtons(rating.toInt())
                }
            }
        }

        buttonAction.setOnThrottledClickListener {
            // Zero stars means skip. Once the review prompt is showing, the same button leaves
            // without submitting the feedback a second time.
            if (ratingBar.rating.toInt() == 0 || reviewButton.visibility == View.VISIBLE) {
                finishFeedback()
            } else {
                submitFeedback()
            }
        }
        
        optionButton.setOnThrottledClickListener {
            showPlayStoreErrorDialog()
        }
        
        reviewButton.setOnThrottledClickListener {
            ReviewUtils.startReview(this)
            finishFeedback()
        }
    }

    override fun onBackPressed() {
        // Back does not call super, so with recommended users present it opens the dialog instead
        // of closing the screen.
        finishFeedback()
    }

    private fun finishFeedback() {
        // When there are recommended users the activity is not finished here; the dialog is shown
        // on top of it.
        if (recommendUsers.isNotEmpty()) {
            val recommendDialog = CallRecommendedFollowDialog.newInstance(recommendUsers)
            recommendDialog.show(supportFragmentManager, "recommend_follow_dialog")
        } else {
            finish()
        }
    }

    private fun updateButtons(rating: Int) {
        // The comment box appears only for ratings 1 to 4; 0 and 5 hide it.
        commentEnabled = rating in 1..4
        commentEditText.visibility = if (commentEnabled) View.VISIBLE else View.GONE

        buttonAction.text = if (rating == 0) getString(R.string.call_feedback_skip)
        else getString(R.string.call_feedback_submit)
    }

    private fun submitFeedback() {
        val rating = ratingBar.rating.toInt()
        val comment = commentEditText.text.toString()

        if (roomId != 0 && userId != 0) {
            // An empty comment is sent as null rather than an empty string.
            callManager.sendFeedback(roomId, userId, userCount, rating, if (comment.isEmpty()) null else comment)
        }

        // Only a 5-star rating while the reviewShowed flag is unset shows the review prompt; every
        // other rating goes straight to finishFeedback.
        if (rating == 5 && !prefs.reviewShowed) {
            showRateAppPopup()
        } else {
            finishFeedback()
        }
    }
    
    private fun showRateAppPopup() {
        // Setting the flag first means later 5-star submissions skip the prompt for as long as the
        // flag stays set.
        prefs.reviewShowed = true
        feedbackTitle.text = getString(R.string.call_feedback_review_app_title)
        ratingBar.visibility = View.GONE
        reviewButton.visibility = View.VISIBLE
        optionButton.visibility = View.GONE
        buttonAction.text = getString(R.string.call_feedback_skip)
    }
    
    private fun showPlayStoreErrorDialog() {
        // Stores a time one day from now in blockCallFeedbackUntil, then leaves the screen as skip
        // does.
        prefs.blockCallFeedbackUntil = TimeUtils.currentMillis() + TimeUnit.DAYS.toMillis(1)
        finishFeedback()
    }

    companion object Launcher {
        private const val EXTRA_ROOM_ID = "room_id"
        private const val EXTRA_USER_ID = "user_id"
        private const val EXTRA_USER_COUNT = "user_count"
        private const val EXTRA_RECOMMEND_USERS = "recommend_users"

        fun start(context: Context, feedbackInfo: CallManager.CallSnapshot, recommendUsers: List<User>) {
            val intent = Intent(context, CallFeedbackActivity::class.java)
                .putExtra(EXTRA_ROOM_ID, feedbackInfo.roomId)
                .putExtra(EXTRA_USER_ID, feedbackInfo.peerId)
                .putExtra(EXTRA_USER_COUNT, feedbackInfo.userCount)

            // The extra is added only for a non-empty list; without it onCreate keeps the empty
            // default and finishFeedback just finishes.
            if (recommendUsers.isNotEmpty()) {
                val recommendUsersJson = recommendUsers.toJson()
                intent.putExtra(EXTRA_RECOMMEND_USERS, recommendUsersJson)
            }

            context.startActivity(intent)
        }
    }
}
