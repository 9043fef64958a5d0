/*
 * Base activity that supplies injected services to its subclasses, applies the stored language and
 * theme, and turns API errors into alert dialogs. The stored language is applied in
 * attachBaseContext; onCreate then applies the theme, sets up the toolbar and keeps a snapshot of
 * theme and language. onResume compares that snapshot with the current values and recreates the
 * activity when either differs. Rx subscriptions passed to addDisposable live in one
 * CompositeDisposable that is disposed in onDestroy. In debug builds, volume key events and
 * activity results are passed to a DebugMenu created in onPostCreate.
 */
package com.zalvaza.himabu.base2

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.imageloader.DefaultImageLoader
import app.qr.util.LocaleManager
import app.qr.util.LocaleManager.SupportLanguage
import app.qr.util.LogConfig
import app.qr.util.Throttle
import app.qr.util.TimeUtils
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.DebugMenu
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.ads.AdsConfig
import com.zalvaza.himabu.analytic.AnalyticsManager
import com.zalvaza.himabu.api.HimabuApi
import com.zalvaza.himabu.api.error.CustomException
import com.zalvaza.himabu.api.error.ErrorAction
import com.zalvaza.himabu.api.error.ServerError
import com.zalvaza.himabu.api.error.ServerError.Companion.errorResponse
import com.zalvaza.himabu.api.error.ServerError.Companion.getErrorType
import com.zalvaza.himabu.api.error.ServerError.Companion.shouldSuggestVip
import com.zalvaza.himabu.api.error.ServerError.Custom
import com.zalvaza.himabu.api.error.ServerError.FeatureMaintenance
import com.zalvaza.himabu.api.error.ServerError.Offline
import com.zalvaza.himabu.api.error.ServerError.QuotaLimitExceeded
import com.zalvaza.himabu.api.error.ServerError.SchoolInfoChange
import com.zalvaza.himabu.api.error.ServerError.Unknown
import com.zalvaza.himabu.api.error.ServerError.UserTemporaryBanned
import com.zalvaza.himabu.base.ErrorHandler
import com.zalvaza.himabu.base.ThemeModeController
import com.zalvaza.himabu.common.dialog.SimpleAlertDialog
import com.zalvaza.himabu.fcm.NotificationHelper
import com.zalvaza.himabu.format.GroupDialogs
import com.zalvaza.himabu.idcardcheck.ForceUpdateSchoolActivity
import com.zalvaza.himabu.idcardcheck.IdCardCheckManager
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.main.MaintenanceDialogPresenter
import com.zalvaza.himabu.main.MainActivity
import com.zalvaza.himabu.navigation.Navigator
import com.zalvaza.himabu.post.PostErrorObserver
import com.zalvaza.himabu.post.PostManager
import com.zalvaza.himabu.report.ReportLauncher
import com.zalvaza.himabu.school.FollowUseCase
import com.zalvaza.himabu.util.ProgressDialogManager
import com.zalvaza.himabu.video.EditorState
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.ads.banner.NativeAdLoader
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.lazyNone
import org.koin.android.ext.android.get
import org.koin.android.ext.android.getKoin
import org.koin.android.ext.android.inject
import java.util.concurrent.TimeUnit

/**
 * Implements ErrorHandler, so helpers that receive an ErrorHandler can register subscriptions and
 * show errors through this activity.
 */
abstract class BaseActivity : AppCompatActivity(), ErrorHandler {
    // DI
    protected val config: HimabuConfig by inject()
    protected val api: HimabuApi by inject()
    protected val prefs: AppPreferences by inject()
    protected val account: AccountManager by inject()
    protected val notificationCreator: NotificationHelper by inject()
    protected val analytics: AnalyticsManager by inject()
    protected val profile: FollowUseCase by inject()
    protected val dialogs by lazyNone { GroupDialogs(this, this) }
    protected val progressDialogManager by lazyNone { ProgressDialogManager(this) }
    protected val reporter: ReportLauncher by inject()
    protected val imageLoader by lazyNone { DefaultImageLoader.with(this) }
    private val videoPlayback: EditorState by inject()
    protected val darkTheme: ThemeModeController by inject()
    protected val navigator by lazyNone { Navigator.forActivity(this) }
    protected val accountManager get() = account
    protected val progressDialog get() = progressDialogManager
    protected val toolbar: Toolbar? get() = findViewById(R.id.toolbar)
    private val userInteractor: AccountRepository by inject()
    private val idCardCheckNavigator: IdCardCheckManager by inject()
    /**
     * Built on first show or hide, so the navigator and the Koin dependency are only resolved when
     * the alert is first used.
     */
    private val maintenanceAlertHolder by lazyNone {
        MaintenanceDialogPresenter(
            this,
            navigator,
            getKoin().get()
        )
    }
    /**
     * The ad unit id is read from the Koin AdsConfig the first time the loader is accessed, not
     * when the activity is created.
     */
    val adMobNativeAdLoader: NativeAdLoader by lazyNone { NativeAdLoader(this, getKoin().get<AdsConfig>().adMobNativeAdUnitId) }

    /**
     * clearDisposables empties this container and it can still be reused; onDestroy disposes it,
     * after which RxJava disposes anything added to it straight away.
     */
    private val disposables = CompositeDisposable()
    protected val tapThrottle = Throttle()
    /**
     * True only between onResume and onPause; subclasses can read it but only the lifecycle
     * callbacks change it.
     */
    protected var resumed = false
        private set

    /**
     * Reads the preference on every call, so it always reflects the latest saved language rather
     * than the one this instance started with.
     */
    protected fun currentSupportLanguage() = SupportLanguage.fromLanguageString(prefs.appLanguage)

    fun isResumedState() = resumed

    override fun requireContext(): Context = this

    fun hideMaintenanceAlert() = maintenanceAlertHolder.hide()

    fun showMaintenanceAlert() = maintenanceAlertHolder.show()

    private var debugMenu: DebugMenu? = null
    /**
     * Snapshot taken at the end of onCreate and compared in onResume.
     */
    private var supportLanguage = SupportLanguage.AUTO
    private var themeMode = ThemeModeController.ThemeMode.NO


    override fun attachBaseContext(newBase: Context) {
        // The locale is applied before the base context is attached, so resources resolved
        // afterwards use the stored language.
        LocaleManager.applyLocale(this, currentSupportLanguage())
        super.attachBaseContext(newBase)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results reach the debug menu only in debug builds, and only once onPostCreate has
        // created it.
        debugMenu?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        darkTheme.applyMode()
        setUpToolbar()
        // Any IllegalStateException from setting the orientation is swallowed, so the activity
        // keeps the orientation it already has instead of crashing.
        if (shouldForcePortrait())
            try {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } catch (e: IllegalStateException) {
                // ignored
            }
        // Lets analytics record that the activity was opened from a local notification, based on
        // the launching intent.
        notificationCreator.trackLocalNotificationTap(analytics, intent)
        // Bound to the lifecycle, so post failures from PostManager are shown through
        // showErrorDialog with a retry callback while this activity is alive.
        lifecycle.addObserver(PostErrorObserver(get<PostManager>()) { throwable, retry -> showErrorDialog(throwable, retry) })

        // Taken after the theme has been applied, so an unchanged setting does not trigger a
        // recreate on the first onResume.
        themeMode = darkTheme.mode
        supportLanguage = currentSupportLanguage()
    }

    override fun onDestroy() {
        // Cancels every subscription registered through addDisposable before the activity is torn
        // down.
        disposables.dispose()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The event is still passed to super, so normal key handling such as volume changes goes
        // on.
        debugMenu?.keyTrigger?.pressVolumeKey(keyCode)
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        debugMenu?.keyTrigger?.longPressVolumeKey(keyCode)
        return super.onKeyLongPress(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        debugMenu?.keyTrigger?.releaseVolumeKey(keyCode)
        return super.onKeyUp(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        // Cleared before the video playback state is told about the focus change, so anything that
        // reads isResumedState during that call already sees false.
        resumed = false
        videoPlayback.notifyFocusChange()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Only debug builds create the menu; it is built after onCreate so that all its Koin
        // dependencies are resolved once the content has been set.
        if (config.isDebug) debugMenu = DebugMenu(
            this,
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }

    override fun onResume() {
        super.onResume()
        if (LogConfig.level >= Log.VERBOSE) {
            val tag = "${LogConfig.tag}.${LogConfig.tagFor(this)}"
            Log.d(tag, "${Thread.currentThread().name} onResume")
        }

        resumed = true
        // Example: the language is changed in a settings screen while this activity is in the back
        // stack. On return the snapshot differs from the preference, recreate runs, and the new
        // instance takes a fresh snapshot in onCreate.
        val languageChanged = supportLanguage != currentSupportLanguage()
        val isThemeChanged = themeMode != darkTheme.mode
        if (languageChanged || isThemeChanged) recreate()
    }

    override fun onSupportNavigateUp(): Boolean {
        androidx.core.app.ActivityCompat.finishAfterTransition(this)
        // When this activity is the only one in the task, MainActivity is started so that
        // navigating up does not leave the app.
        if (isTaskRoot) startActivity(Intent(this, MainActivity::class.java))
        return true
    }


    open fun clearDisposables() {
        disposables.clear()
    }

    /**
     * Subclasses override this to return false when they must allow rotation.
     */
    open fun shouldForcePortrait() = true

    override fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    override fun showError(throwable: Throwable) {
        // Only feature-maintenance errors produce a dialog here; every other error is dropped
        // without any message.
        if (getErrorType(throwable) == FeatureMaintenance) showErrorDialog(throwable)
    }

    override fun showErrorDialog(
        throwable: Throwable,
        action: ErrorAction,
        message: String?,
        onDismiss: () -> Unit
    ) {
        // Every throwable is logged, including those the checks below then ignore.
        analytics.logException(throwable)
        val response = errorResponse(throwable)
        val errorType = getErrorType(throwable, response)
        // No dialog for temporarily banned users or failed unlikes; failed likes get one only when
        // the quota is exceeded.
        when {
            errorType == UserTemporaryBanned -> return
            action == ErrorAction.Unlike -> return
            action == ErrorAction.Like && errorType != QuotaLimitExceeded -> return
            else -> {
                // Depends on whether the current user is VIP; no signed-in user counts as not VIP.
                val suggestVip = shouldSuggestVip(account.currentUser?.vip == true, errorType, action)
                val (titleId, tryAgainId) = errorType.getErrorTitleIdAndMessageId(
                    action,
                    suggestVip
                )
                val titleResId = titleId ?: R.string.error
                val title = getString(titleResId).let {
                    // The error code is appended in parentheses only to the generic error title,
                    // and not for offline, custom or unknown errors, which have no code worth
                    // showing.
                    if (titleResId == R.string.error && errorType != Offline && errorType != Custom &&
                        errorType != Unknown
                    ) "$it (${errorType.code})" else it
                }

                val msg = message ?: when (errorType) {
                    // banUntil is in epoch seconds; for example, 7200 seconds ahead gives 2 hours,
                    // while 5400 seconds gives 1 hour because toHours truncates. Without banUntil
                    // the generic update alert is used.
                    SchoolInfoChange -> response?.banUntil?.let {
                        getString(
                            R.string.error_update_school_info,
                            TimeUnit.SECONDS.toHours(-TimeUtils.currentSeconds() + it)
                        )
                    } ?: getString(R.string.alert_update_school_info)

                    // Takes the string resource of a CustomException first, then the throwable
                    // message, then an empty text.
                    Custom -> (throwable as? CustomException)?.stringId?.let { getString(it) }
                        ?: throwable.message ?: ""

                    else -> getString(tryAgainId ?: R.string.error_try_again)
                }

                AlertDialog.Builder(this).apply {
                    // Not cancelable, so onDismiss runs only when the negative button is pressed.
                    setCancelable(false)
                    setTitle(title)
                    setMessage(msg)
                    setNegativeButton(
                        if (suggestVip) R.string.common_cancel else R.string.common_got_it
                    ) { _, _ ->
                        // The school info must be updated before going on: the update screen
                        // cannot be left until it is saved.
                        if (errorType == SchoolInfoChange) ForceUpdateSchoolActivity.start(this@BaseActivity)
                        onDismiss()
                    }

                    when {
                        // The contact-admin button is chosen by comparing the final message text,
                        // so a caller-supplied message equal to the try-again text also gets it;
                        // this check takes precedence over the VIP button.
                        msg == getString(R.string.error_try_again) -> {
                            setPositiveButton(R.string.contact_admin) { _, _ ->
                                reporter.sendReport(
                                    context,
                                    ReportLauncher.ReportPlace.ServerError
                                )
                            }
                        }

                        suggestVip -> {
                            setPositiveButton(R.string.vip_become_vip_short) { _, _ -> navigator.openVip() }
                        }

                        else -> {}
                    }
                }.show()
            }
        }
    }

    /**
     * Show a dialog confirming the user that you are about to block someone and the
     * implications there are.
     *
     * @param userId The ID of the user to block.
     */
    fun showBlockDialog(userId: Long, onBlockSuccess: () -> Unit) {
        val dialog = SimpleAlertDialog(
            context = this,
            title = R.string.common_block_alert_report_title,
            description = R.string.common_block_alert_report_description,
            imageResId = R.drawable.img_alert_user_block,
            firstActionButtonText = R.string.common_block_alert_report_button,
            bottomActionButtonText = R.string.common_not_now
        ).apply {
            // The block request runs on the IO scheduler and its result comes back on the main
            // thread; on success the dialog closes before onBlockSuccess runs, and on failure
            // showErrorDialog is called with its default arguments.
            onFirstActionButtonClick = {
                val disposable =
                    userInteractor.blockUser(userId).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()).subscribe({
                            dismiss()
                            onBlockSuccess()
                        }, { showErrorDialog(it) })
                addDisposable(disposable)
                false
            }
        }
        dialog.show()
    }

    fun handleAgeVerificationError(throwable: Throwable, groupName: String): Boolean {
        // Returns true only when the age-verification dialog was shown, so callers can fall back
        // to their own error handling when it is false.
        if (!config.isIdCardCheckEnabled) return false
        if (getErrorType(throwable) == ServerError.OnlyAgeVerifiedUserCanJoinGroup) {
            AlertDialog.Builder(this).apply {
                setCancelable(false)
                setTitle(R.string.group_join_must_verify_age_error_title)
                setMessage(getString(R.string.group_join_must_verify_age_error_message, groupName))
                setNegativeButton(R.string.common_cancel) { _, _ -> }
                setPositiveButton(R.string.group_button_check_age_verification_status) { _, _ ->
                    idCardCheckNavigator.checkIdCard(this@BaseActivity)
                }
            }.show()
            return true
        }
        return false
    }

    protected fun applySupportLanguage(newSupportLanguage: SupportLanguage) {
        if (currentSupportLanguage() != newSupportLanguage) {
            // Stores the language code, or an empty string when the chosen option has no locale,
            // then finishes this activity instead of recreating it.
            prefs.appLanguage = newSupportLanguage.locale?.language ?: ""
            finish()
        }
    }

    fun setUpToolbar(
        toolbar: Toolbar? = null,
        @DrawableRes drawableResId: Int = R.drawable.ic_back,
        @ColorRes tintColorResId: Int = R.color.ic_1,
        elevation: Float = resources.getDimension(R.dimen.action_bar_elevation)
    ) {
        // With no toolbar argument, the action bar that is already set is configured, as happens
        // when onCreate calls this.
        toolbar?.let { setSupportActionBar(it) }
        supportActionBar?.run {
            // A drawable id of 0 hides the up button and clears its indicator.
            setDisplayHomeAsUpEnabled(drawableResId != 0)
            setHomeAsUpIndicator(
                if (drawableResId == 0) null else this@BaseActivity.getTintedDrawable(
                    drawableResId,
                    tintColorResId
                )
            )
            this.elevation = elevation
        }
    }
}
