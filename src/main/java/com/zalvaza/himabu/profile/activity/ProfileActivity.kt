/*
 * Shows one user's profile inside a ProfileFragment, loading the user by the id passed through
 * createIntent and handing the result to the fragment through setUser. While the screen is
 * resumed, a ScreenshotObserver is registered, so a screenshot of someone else's profile sends a
 * server notification. The observer is unregistered in onPause. The bottom-sheet menu either
 * starts a report screen for a result or confirms and then blocks the user. Back and up navigation
 * both go through finishWithReturnToCall, so an active call screen can be brought forward on
 * closing.
 */
package com.zalvaza.himabu.profile.activity

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.call.CallManager
import com.zalvaza.himabu.call.activity.CallActivity
import com.zalvaza.himabu.call.activity.TwilioVideoCallActivity
import com.zalvaza.himabu.call.CallInfo
import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog
import com.zalvaza.himabu.event.ProfileOpenedEvent
import com.zalvaza.himabu.format.toJson
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.profile.fragment.ProfileFragment
import com.zalvaza.himabu.report.ReportActivity
import com.zalvaza.himabu.util.ScreenshotObserver
import com.zalvaza.himabu.util.putArgs
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.RxAlertDialog
import de.greenrobot.event.EventBus
import org.koin.android.ext.android.inject

class ProfileActivity : BaseActivity(), ScreenshotObserver.ScreenshotListener, BottomSheetMenuDialog.OnActionSelectedListener {

    private val userInteractor by inject<AccountRepository>()

    private val callManager by inject<CallManager>()

    /**
     * True only when the launching intent carried EXTRA_FROM_CALL as true; it decides whether
     * closing skips relaunching a call screen.
     */
    private var fromCall = false

    /**
     * Null until getUserProfile returns a user; the screenshot, report and block handlers return
     * early while it is null.
     */
    private var user: User? = null

    private lateinit var screenshotObserver: ScreenshotObserver

    /**
     * Set by a successful report result and consumed in onResume, which runs after
     * onActivityResult when the report screen closes.
     */
    private var needsReload = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        screenshotObserver = ScreenshotObserver(contentResolver, this)
        // Runs before the extra check, so the fragment is added even when the activity then
        // finishes; after recreation the tagged fragment is found and not added twice.
        addProfileFragment()
        if (!intent.hasExtra(EXTRA_USER_ID)) {
            finish()
            return
        }
        // The 0L default is never reached here, because a missing extra already returned above.
        val userId = intent.getLongExtra(EXTRA_USER_ID, 0L)
        // The result of this comparison is not used.
        account.currentUser?.id?.compareTo(userId)
        // The request runs on an io thread and delivers on the main thread; a response without a
        // user leaves the fragment unset, and an error shows a dialog whose callback finishes the
        // activity.
        addDisposable(api.getUserProfile(userId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                it.user?.let(::setUser)
            }, {
                showErrorDialog(it) { finish() }
            }))
        // createIntent always writes this extra, so the hasExtra check only matters for intents
        // built elsewhere.
        if (intent.hasExtra(EXTRA_FROM_CALL)) {
            fromCall = intent.getBooleanExtra(EXTRA_FROM_CALL, false)
        }

        EventBus.getDefault().post(ProfileOpenedEvent())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_REPORT_USER && resultCode == Activity.RESULT_OK) {
            needsReload = true
        }
    }

    override fun onBackPressed() {
        finishWithReturnToCall()
    }

    override fun onPause() {
        super.onPause()
        screenshotObserver.unregister()
    }

    override fun onResume() {
        super.onResume()
        invalidateOptionsMenu()
        screenshotObserver.register()
        if (needsReload) {
            reloadUser()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finishWithReturnToCall()
        return true
    }

    override fun onScreenshotTaken(path: String) {
        val user = this.user?: return
        val me = account.currentUser
        // Uses User equality; when no account is signed in, or the profile is one's own, nothing
        // is sent, and both outcomes of the notification call are ignored.
        if (me != null && me != user) {
            addDisposable(api.sendAvatarScreenshotNotification(user.id)
                .subscribeOn(Schedulers.io())
                .subscribe({
                }, {
                }))
        }
    }

    override fun onActionSelected(type: BottomSheetMenuDialog.ActionType) {
        when (type) {
            BottomSheetMenuDialog.ActionType.PROFILE_REPORT -> {
                val user = this.user?: return
                val intent = Intent(this, ReportActivity::class.java)
                intent.putExtra("type", 111)
                // The report screen receives the user serialized to JSON, and its result comes
                // back under REQUEST_REPORT_USER.
                intent.putExtra(EXTRA_USER, user.toJson())
                startActivityForResult(intent, REQUEST_REPORT_USER)
            }
            BottomSheetMenuDialog.ActionType.PROFILE_BLOCK -> {
                val user = this.user?: return
                // Only a positive answer passes the filter, so a declined dialog completes without
                // emitting; the block runs on io and then emits true so the subscriber can react.
                addDisposable(RxAlertDialog(this,
                            title = null,
                            message = getString(R.string.common_block_alert_message, user.nickname.orEmpty()),
                            positiveText = getString(R.string.common_yes),
                            negativeText = getString(R.string.common_no))
                    .toSingle()
                    .filter { it }
                    .observeOn(Schedulers.io())
                    .flatMap { userInteractor.blockUser(user.id).andThen(Maybe.just(true)) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Runs after a successful block only; a declined dialog leaves the profile open.
                        finish()
                    }, { error ->
                        showErrorDialog(error)
                    }))
            }
            else -> {
            }
        }
    }

    private fun setUser(user: User) {
        this.user = user
        // The unchecked cast requires the tagged fragment to exist; onCreate adds it before
        // starting the request that leads here.
        val fragment = supportFragmentManager.findFragmentByTag(ProfileFragment::class.java.name) as ProfileFragment
        fragment.setUser(user)
    }

    private fun addProfileFragment() {
        val fragmentManager = supportFragmentManager
        var fragment = fragmentManager.findFragmentByTag(ProfileFragment::class.java.name)
        if (fragment is ProfileFragment) return
        fragment = ProfileFragment()
        (fragment as ProfileFragment).putArgs(ProfileFragment.Args("", showMenu = true))
        fragmentManager.beginTransaction()
            .add(R.id.container, fragment, ProfileFragment::class.java.name)
            .commit()
    }

    private fun reloadUser() {
        // Cleared first so a later onResume does not repeat this; with no loaded user nothing
        // happens, otherwise showBlockDialog gets the user's id and finish as its callback.
        needsReload = false
        user?.also {
            showBlockDialog(it.id, ::finish)
        }
    }

    // Opened from a call, closing returns to that call screen, still under this one; opened elsewhere, it brings an
    // ongoing call screen back to the front before closing.
    private fun finishWithReturnToCall() {
        if (!fromCall) {
            val intent = when {
                callManager.sessionInfo.state != CallInfo.CallState.IDLE ->  Intent(this, CallActivity::class.java)
                callManager.sessionInfo.isVideo -> Intent(this, TwilioVideoCallActivity::class.java)
                else -> null
            }
            intent?.let {
                // The chosen intent is sent through a PendingIntent with request code 0 and
                // FLAG_UPDATE_CURRENT; finish runs afterwards in every case.
                PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT)
                    ?.send()
            }
        }
        finish()
    }

    companion object {

        private const val EXTRA_USER = "user"

        private const val EXTRA_USER_ID = "user_id"

        private const val EXTRA_FROM_CALL = "from_call"

        /**
         * Matched in onActivityResult to recognize the report screen's result.
         */
        private const val REQUEST_REPORT_USER = 555

        /**
         * The builder for the extras read in onCreate; fromCall defaults to false.
         */
        fun createIntent(context: Context, userId: Long, fromCall: Boolean = false): Intent {
            return Intent(context, ProfileActivity::class.java)
                .putExtra(EXTRA_USER_ID, userId)
                .putExtra(EXTRA_FROM_CALL, fromCall)
        }
    }
}
