/*
 * Shows the remote party in a call: it inflates a layout holding a Twilio VideoView, a WebRTC
 * SurfaceViewRenderer and a no-camera overlay, and bind fills in the user's avatar, name, status
 * and follow button. Tapping the name expands a user-info panel and hides the overlay, and tapping
 * the panel collapses it again. noCameraVisible holds the overlay state that
 * setIsNoCameraViewVisibleAllowed last requested, so closing the panel can restore it. The avatar
 * tap either opens the profile directly or offers a profile-or-report dialog, depending on
 * followHidden.
 */
package com.zalvaza.himabu.call.customview

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import app.imageloader.ignoreResult
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.format.buildUserStatus
import com.zalvaza.himabu.format.nameAndBadge
import com.zalvaza.himabu.format.toJson
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.navigation.Navigator
import com.zalvaza.himabu.report.ReportActivity
import com.zalvaza.himabu.school.FollowUseCase
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.ui.viewholder.FollowButton
import com.zalvaza.himabu.util.loadImageFromUrl
import com.zalvaza.himabu.util.loadUserAvatar
import com.twilio.video.VideoView
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import org.webrtc.SurfaceViewRenderer

class VideoCoverView : FrameLayout {
    /**
     * Requested overlay visibility, kept apart from the view's actual visibility because the
     * overlay is forced to GONE while the user-info panel is open; each constructor seeds it from
     * the inflated layout.
     */
    private var noCameraVisible = false

    private val noCameraView: RelativeLayout

    val videoView: VideoView
    val webRtcVideoView: SurfaceViewRenderer

    /**
     * Assigned only in bind when followHidden is false, and setupFollowStatus and followUser read
     * it, so those two are reached only after that assignment.
     */
    private lateinit var actionButtonHolder: FollowButton

    /**
     * Set if no-camera view is visible or not.
     *
     * @param allowed Set true to show no-camera view, false to hide no-camera view.
     *
     * Note: if [setIsNoCameraViewVisibleAllowed] call when userInfo view is visible,
     *       then the no-camera view is left unchanged until the userInfo view is closed.
     * */
    fun setIsNoCameraViewVisibleAllowed(allowed: Boolean) {
        noCameraVisible = allowed
        // While the info panel is visible only the flag changes; the panel's close handler applies
        // it later.
        val userInfoView: View = findViewById(ViewIdResources.userInfoView)
        if (userInfoView.visibility != View.VISIBLE) {
            noCameraView.visibility = if (allowed) VISIBLE else GONE
        }
    }

    constructor(context: Context) : super(context) {
        // Inflation must come before the findViewById calls, since the children come from this
        // layout, and every constructor must assign all three vals.
        inflate(context, R.layout.view_video_cover, this)
        noCameraView = findViewById(R.id.noCameraView)
        noCameraVisible = noCameraView.visibility == View.VISIBLE
        videoView = findViewById(R.id.videoView)
        webRtcVideoView = findViewById(R.id.webRtcVideoView)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        inflate(context, R.layout.view_video_cover, this)
        noCameraView = findViewById(R.id.noCameraView)
        noCameraVisible = noCameraView.visibility == View.VISIBLE
        videoView = findViewById(R.id.videoView)
        webRtcVideoView = findViewById(R.id.webRtcVideoView)
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(
        context,
        attributeSet,
        defStyleAttr
    ) {
        inflate(context, R.layout.view_video_cover, this)
        noCameraView = findViewById(R.id.noCameraView)
        noCameraVisible = noCameraView.visibility == View.VISIBLE
        videoView = findViewById(R.id.videoView)
        webRtcVideoView = findViewById(R.id.webRtcVideoView)
    }

    @SuppressLint("CheckResult")
    fun bind(
        navigator: Navigator,
        profile: FollowUseCase,
        account: AccountManager,
        schoolSystem: SchoolTypeConfig,
        user: User,
        followHidden: Boolean = false
    ) {
        val backgroundImage: ImageView = findViewById(ViewIdResources.backgroundImage)
        backgroundImage.loadImageFromUrl(user.profileIconThumbnail, R.drawable.img_avatar_placeholder)

        val userNameView: TextView = findViewById(ViewIdResources.userNameView)
        userNameView.text = user.nickname

        val userInfoIcon: ImageView = findViewById(ViewIdResources.userInfoIcon)
        userInfoIcon.loadUserAvatar(user.profileIconThumbnail)
        val userInfoName: TextView = findViewById(ViewIdResources.userInfoName)
        userInfoName.text = user.nameAndBadge(context)

        val userInfoStatus: TextView = findViewById(ViewIdResources.userInfoStatus)
        // Combines the signed-in account's user with the shown user's school and prefecture
        // fields.
        userInfoStatus.text = buildUserStatus(
            resources,
            user = account.currentUser,
            schoolSystem = schoolSystem,
            schoolType = user.schoolType(),
            schoolGrade = user.schoolGrade(),
            prefecture = user.prefecture
        )
        // An empty status is hidden rather than left as a blank row.
        userInfoStatus.visibility = if (TextUtils.isEmpty(userInfoStatus.text)) View.GONE else View.VISIBLE

        val followButton: View = findViewById(ViewIdResources.buttonFollow)
        followButton.visibility = if (!followHidden) View.VISIBLE else View.GONE
        // With followHidden true, actionButtonHolder stays unassigned and no follow callback
        // exists.
        if (!followHidden) {
            actionButtonHolder = FollowButton(followButton, false) {
                followUser(profile, user)
            }
            setupFollowStatus(user)
        }

        // Expands the info panel; the overlay is hidden regardless of noCameraVisible.
        userNameView.setOnThrottledClickListener {
            noCameraView.visibility = View.GONE
            findViewById<ConstraintLayout>(ViewIdResources.userInfoView).visibility = View.VISIBLE
            userNameView.visibility = View.GONE
        }

        val userInfoView: ConstraintLayout = findViewById(ViewIdResources.userInfoView)
        userInfoView.setOnThrottledClickListener {
            // Collapsing restores the overlay from the stored flag, not from its visibility before
            // expanding.
            noCameraView.visibility = if (noCameraVisible) View.VISIBLE else View.GONE
            userInfoView.visibility = View.GONE
            userNameView.visibility = View.VISIBLE
        }
        userInfoIcon.setOnThrottledClickListener {
            if (!followHidden) {
                val dialogBuilder = AlertDialog.Builder(context)
                // The item index follows the array order: 0 opens the profile and 1, the only
                // other item, starts a report.
                dialogBuilder.setItems(
                    arrayOf(
                        context.getString(R.string.call_action_profile),
                        context.getString(R.string.report)
                    )
                ) { _, index ->
                    when (index) {
                        0 -> openProfile(navigator, user)
                        else -> reportUser(user)
                    }
                }
                dialogBuilder.setNegativeButton(R.string.common_cancel, null)
                dialogBuilder.show()
            } else {
                openProfile(navigator, user)
            }

        }
    }

    @SuppressLint("CheckResult")
    private fun setupFollowStatus(user: User) {
        val state = FollowButton.FollowState.fromUser(user)
        actionButtonHolder.setState(state)
    }

    @SuppressLint("CheckResult")
    private fun followUser(profile: FollowUseCase, user: User) {
        // When the toggle completes, the button state is read again from the same user object;
        // errors are passed to ToggleFollowErrorHandler, and ignoreResult drops the Disposable, so
        // this view does not track the subscription.
        profile.toggleFollow(context, user)
            .subscribe(Action { setupFollowStatus(user) }, ToggleFollowErrorHandler)
            .ignoreResult()
    }

    private fun openProfile(navigator: Navigator, user: User) {
        navigator.openUserProfile(user, true)
    }

    private fun reportUser(user: User) {
        val intent = Intent(context, ReportActivity::class.java)
        // The report screen receives a type extra and the user serialized to JSON.
        intent.putExtra("type", 111)
        intent.putExtra("user", user.toJson())
        context.startActivity(intent)
    }

    /**
     * Receives follow-toggle errors and does nothing with them.
     */
    private object ToggleFollowErrorHandler : Consumer<Throwable> {
        override fun accept(t: Throwable?) {}
    }
}
