package lib.passcode.lock

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import app.qr.util.TimeUtils

/**
 * Locks the app behind a passcode screen. While enabled, the lock activity is started over the
 * first activity shown after the app was locked: when it is enabled (e.g. on app start), and when
 * the app comes back after more than the timeout in the background. The lock activity calls
 * [unlock] once the right passcode was entered.
 */
class PasscodeLockManager private constructor(private val application: Application) :
    Application.ActivityLifecycleCallbacks {

    private var lockActivity: Class<out Activity>? = null
    private var timeoutMillis: Long = 0L
    private var enabled = false
    private var locked = false
    private var startedActivities = 0
    /**
     * When the last activity stopped; null while the app is in the foreground.
     */
    private var backgroundSince: Long? = null

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    fun setLockActivity(activityClass: Class<out Activity>) {
        lockActivity = activityClass
    }

    /**
     * Time in the background, in seconds, after which the app locks again.
     */
    fun setTimeout(seconds: Int) {
        timeoutMillis = seconds * 1000L
    }

    /**
     * Starts locking; the app is locked right away, so the next activity shown asks for the
     * passcode unless [unlock] is called first.
     */
    fun enable() {
        enabled = true
        locked = true
    }

    fun disable() {
        enabled = false
        locked = false
    }

    fun unlock() {
        locked = false
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
        val since = backgroundSince
        backgroundSince = null
        if (since != null && TimeUtils.currentMillis() - since > timeoutMillis) locked = true
        val lockActivity = lockActivity ?: return
        if (enabled && locked && !lockActivity.isInstance(activity)) {
            activity.startActivity(Intent(activity, lockActivity))
        }
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities = (startedActivities - 1).coerceAtLeast(0)
        if (startedActivities == 0) backgroundSince = TimeUtils.currentMillis()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit

    companion object {
        @Volatile
        private var instance: PasscodeLockManager? = null

        fun getInstance(application: Application): PasscodeLockManager =
            instance ?: synchronized(this) {
                instance ?: PasscodeLockManager(application).also { instance = it }
            }
    }
}
