/*
 * Turns activity lifecycle callbacks into app-wide actions: alarm switching, ban screens,
 * maintenance alerts, update dialogs and logout handling. The constructor loads static data and
 * wires the updater, ban manager and account manager to act on currentActivity. onActivityResumed
 * sets currentActivity and onActivityPaused clears it, so update and ban callbacks that arrive
 * while no BaseActivity is resumed show nothing. A logout event is kept in pendingAccountEvent
 * until an activity can show it. The pause time stored in prefs decides whether a resume refreshes
 * the user.
 */
package com.zalvaza.himabu

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.imageloader.ignoreResult
import app.qr.util.LogConfig
import app.qr.util.TimeUtils
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.account.activity.LoginActivity
import com.zalvaza.himabu.alarm.NNAlarmManager
import com.zalvaza.himabu.ban.Ban
import com.zalvaza.himabu.ban.BannedActivity
import com.zalvaza.himabu.ban.TemporaryBannedActivity
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.call.CallManager
import com.zalvaza.himabu.fcm.NotificationHelper
import com.zalvaza.himabu.fcm.RegistrationIntentService
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.interactor.AppConfigRepository
import com.zalvaza.himabu.interactor.BanWordsRepository
import com.zalvaza.himabu.interactor.GroupInteractor
import com.zalvaza.himabu.main.MainActivity
import com.zalvaza.himabu.main.UpdateChecker
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class AppLifecycleHandler(
    application: Application,
    private val banManager: Ban,
    private val updater: UpdateChecker,
    private val accountManager: AccountManager,
    private val prefs: AppPreferences,
    private val userInteractor: AccountRepository,
    private val groupInteractor: GroupInteractor,
    private val banWordsInteractor: BanWordsRepository,
    private val configInteractor: AppConfigRepository,
    private val alarmManager: NNAlarmManager,
    private val callManager: CallManager,
    private val notificationCreator: NotificationHelper
) : Application.ActivityLifecycleCallbacks {

    companion object {
        // Minimum time in the background before the user is refreshed on resume
        private val REFRESH_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(5)
    }

    private val appContext: Context = application.applicationContext

    /**
     * Holds the latest logout event until handleAccountEvent consumes it; a newer event replaces
     * one not yet consumed.
     */
    private var pendingAccountEvent: AccountManager.LogoutEvent? = null
    /**
     * Stops a second invalid-token dialog from stacking on the first; the dialog's dismiss
     * listener resets it.
     */
    private var invalidTokenDialogShown = false
    /**
     * Null after a pause, after a ban screen is launched, or when the resumed activity is not a
     * BaseActivity.
     */
    private var currentActivity: BaseActivity? = null

    init {
        // With a pause time of 0, the first resume measures elapsed time from 0, which passes the
        // refresh check for any clock reading above five minutes.
        prefs.pauseTime = 0L

        loadStaticData(application)

        // The dialog is posted with runOnUiThread, so this callback may run on any thread; with no
        // resumed activity it is dropped.
        updater.callback = {
            val activity = currentActivity
            if (activity != null) {
                activity.runOnUiThread {
                    updater.showForceUpdateDialog(activity)
                }
            }
        }
        // showBanScreen re-reads the ban state and the current activity on the UI thread, so it
        // can still return without acting.
        banManager.onChange = {
            val activity = currentActivity
            activity?.runOnUiThread {
                showBanScreen()
            }
        }

        // The event is stored before it is handled: if no activity is resumed, handleAccountEvent
        // returns false and the next onActivityResumed handles it.
        val accountSubscription = accountManager.logoutEvents
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                pendingAccountEvent = it
            }
            .subscribe({
                handleAccountEvent()
            }, SilentErrorConsumer)
        accountSubscription.ignoreResult()
        
        val loginSubscription = accountManager.loginEvents
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Each login event starts the registration service as a foreground service.
                ContextCompat.startForegroundService(appContext, Intent(appContext, RegistrationIntentService::class.java))
            }, SilentLoginErrorConsumer)
        loginSubscription.ignoreResult()
    }

    override fun onActivityStarted(activity: Activity) {
        // Counterpart of onActivityStopped: while MainActivity is visible its alarms stay
        // cancelled.
        if (activity is MainActivity) {
            alarmManager.cancelHima(activity)
            alarmManager.cancelDiscover(activity)
            alarmManager.cancelFollowing(activity)
            alarmManager.cancelGroup(activity)
        }
    }

    /**
     * These alarms are armed only while MainActivity is stopped; onActivityStarted cancels them
     * again.
     */
    override fun onActivityStopped(activity: Activity) {
        if(activity is MainActivity) {
            alarmManager.scheduleHima(activity, 0)
            alarmManager.scheduleDiscover(activity, 0)
            alarmManager.scheduleFollowing(activity, 0)
            alarmManager.scheduleGroup(activity, 0)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    /**
     * Cancels the same four alarms as onActivityStarted, already at creation.
     */
    override fun onActivityCreated(activity: Activity, b: Bundle?) {
        if (activity is MainActivity) {
            alarmManager.cancelHima(activity)
            alarmManager.cancelDiscover(activity)
            alarmManager.cancelFollowing(activity)
            alarmManager.cancelGroup(activity)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
    }

    override fun onActivityPaused(activity: Activity) {
        // Cleared before the next resume sets it, so callbacks that arrive between activities find
        // no target.
        currentActivity = null
        updater.dismissDialog()
        // The next onActivityResumed compares against this time to decide on a user refresh.
        prefs.pauseTime = TimeUtils.currentMillis()
    }

    override fun onActivityResumed(activity: Activity?) {
        // An activity that is not a BaseActivity leaves currentActivity null, so callbacks ignore
        // it.
        this.currentActivity = activity as? BaseActivity
        if (activity == null) return

        // A pending logout takes over the resume: the maintenance, update, ban and refresh steps
        // are all skipped.
        if (handleAccountEvent()) {
            return
        }

        if (activity is MainActivity) {
            checkMaintenance()

            updater.checkForUpdate(activity)
            showBanScreen()
        }

        // Example: resumed 3 minutes after a pause gives 180000 ≤ 300000, so no refresh; after 6
        // minutes it refreshes. Ban screens refresh on every resume, because a successful refresh
        // clears the ban.
        if (TimeUtils.currentMillis() - prefs.pauseTime > REFRESH_INTERVAL_MILLIS || isBannedActivity(activity)) {
            refreshUser()
        }
    }

    private fun refreshUser() {
        if (LogConfig.level >= 2) {
            val tag = LogConfig.tag + "." + LogConfig.tagFor(this)
            Log.d(tag, Thread.currentThread().name + " refreshing user")
        }
        // With no logged-in user there is nothing to refresh.
        if (accountManager.currentUser != null) {
            userInteractor.refreshUser()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // Any successful refresh clears the ban state. Errors go to a consumer that
                    // ignores them.
                    banManager.clearBan()
                }, SilentUserErrorConsumer)
        }
    }

    // Returns true when a pending logout event was consumed for the current activity
    private fun handleAccountEvent(): Boolean {
        val event = pendingAccountEvent ?: return false

        // Without an activity the event stays pending and false lets the caller continue.
        val currentActivity = currentActivity ?: return false

        val currentActivityIsLoginActivity = currentActivity is LoginActivity

        // On LoginActivity the event is consumed without any UI, since the user is already on the
        // login screen.
        if (!currentActivityIsLoginActivity) {
            if (event.reason == AccountManager.LogoutReason.USER_LOGOUT) {
                currentActivity.startActivity(Intent(currentActivity, LoginActivity::class.java))
            } else if (!invalidTokenDialogShown) {
                invalidTokenDialogShown = true
                AlertDialog.Builder(currentActivity).apply {
                    setCancelable(false)
                    setTitle(R.string.error)
                    setMessage(R.string.error_invalid_token)
                    setOnDismissListener { invalidTokenDialogShown = false }
                    setPositiveButton(R.string.common_got_it) { _, _ ->
                        currentActivity.startActivity(Intent(currentActivity, LoginActivity::class.java))
                    }

                    show()
                }
            }
        }

        // Once an activity exists, the event is consumed in every branch, so each one is acted on
        // at most once.
        pendingAccountEvent = null

        return true
    }

    private fun showBanScreen() {
        val currentActivity = currentActivity ?: return
        if (!banManager.isBanned()) return
        // Prevents a ban screen from launching another ban screen on top of itself.
        if (isBannedActivity(currentActivity)) return

        // hasBan() true opens the temporary ban screen; false opens the permanent one.
        val banIntent = when (banManager.hasBan()) {
            true -> Intent(currentActivity, TemporaryBannedActivity::class.java)
            false -> Intent(currentActivity, BannedActivity::class.java)
        }
        currentActivity.startActivity(banIntent)
        // The starting screen is leaving: bans reported before the ban screen resumes (one per failing
        // request) start no other.
        this.currentActivity = null
    }

    private fun updateMaintenanceAlert() {
        // Applied once with the stored flag and again after fetchAppConfig succeeds.
        if (!prefs.serverMaintenancing) {
            currentActivity?.hideMaintenanceAlert()
        } else {
            currentActivity?.showMaintenanceAlert()
        }
    }

    private fun checkMaintenance() {
        if (LogConfig.level >= 2) {
            val tag = LogConfig.tag + "." + LogConfig.tagFor(this)
            Log.d(tag, Thread.currentThread().name + " checking maintenance")
        }
        updateMaintenanceAlert()

        // Results are observed on the main thread because updateMaintenanceAlert touches activity
        // UI. On error the first alert state stays.
        configInteractor.fetchAppConfig()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ updateMaintenanceAlert() }, SilentConfigErrorConsumer)
            .ignoreResult()
    }

    private fun loadStaticData(application: Application) {
        // Started once at construction; results only reach the log and nothing waits for them.
        banWordsInteractor.fetchBanWords()
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    if (LogConfig.level >= 2) {
                        val tag = LogConfig.tag + "." + LogConfig.tagFor(this)
                        Log.d(tag, Thread.currentThread().name + " ban word save succeed")
                    }
                },
                {
                    if (LogConfig.level >= 1) {
                        val tag = LogConfig.tag + "." + LogConfig.tagFor(this)
                        Log.e(tag, Thread.currentThread().name + " ban word save error")
                    }
                }
            )
            .ignoreResult()

        groupInteractor.getGroupCategories()
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    if (LogConfig.level >= 2) {
                        val tag = LogConfig.tag + "." + LogConfig.tagFor(this)
                        Log.d(tag, Thread.currentThread().name + " group categories save succeed")
                    }
                },
                {
                    if (LogConfig.level >= 1) {
                        val tag = LogConfig.tag + "." + LogConfig.tagFor(this)
                        Log.e(tag, Thread.currentThread().name + " group categories save error")
                    }
                }
            )
            .ignoreResult()

        accountManager.currentUser?.let {
            // At startup, the stored user leaves all call sessions.
            callManager.leaveAllSessionsForUser(it.id.toString())
        }

        // Notification channels exist only from API 26 (O).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationCreator.createNotificationChannels(application)
            if (LogConfig.level >= 2) {
                val tag = LogConfig.tag + "." + LogConfig.tagFor(this)
                Log.d(tag, Thread.currentThread().name + " Created notification channels")
            }
        }
    }

    private fun isBannedActivity(activity: Activity): Boolean {
        return activity is BannedActivity || activity is TemporaryBannedActivity
    }
}
