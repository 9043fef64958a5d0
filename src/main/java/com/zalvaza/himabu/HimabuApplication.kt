/*
 * Bootstraps the app process: onCreate starts the Koin dependency graph first, then sets up
 * logging, the global RxJava error handler, crash reporting, Twitter, activity lifecycle callbacks
 * and the passcode lock. After that it starts background requests with empty handlers, whose
 * outcomes are reported only through subscribeLogged according to LogConfig.level. Every cold
 * start also empties the local post and group block lists and clears stored pictures and videos.
 * All fields are lazily injected, so they can only be read after startKoin has run.
 */
package com.zalvaza.himabu

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDex
import lib.passcode.lock.PasscodeLockManager as LockManager
import app.media.NetworkUtils
import app.qr.util.LogConfig
import app.qr.util.TimeUtils
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.ads.AdManager
import com.zalvaza.himabu.analytic.AnalyticsManager
import com.zalvaza.himabu.api.HimabuApi
import com.zalvaza.himabu.api.apiModule
import com.zalvaza.himabu.api.externalApiModule
import com.zalvaza.himabu.api.interceptor.HeaderInterceptor
import com.zalvaza.himabu.billing.BillingManager
import com.zalvaza.himabu.interactor.ChatRoomRepository
import com.zalvaza.himabu.interactor.PaymentInteractor
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.passcode.PasscodeActivity
import com.zalvaza.himabu.video.FfmpegVideoEditor
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterConfig
import io.fabric.sdk.android.Fabric
import io.reactivex.Single
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.koin.android.ext.android.inject
import org.koin.android.ext.android.startKoin

class HimabuApplication : Application() {

    /**
     * Each `by inject` delegate resolves from Koin on first access. All reads happen in onCreate
     * after startKoin; reading one earlier would fail.
     */
    private val lifecycle by inject<AppLifecycleHandler>()
    private val config by inject<HimabuConfig>()
    private val account by inject<AccountManager>()
    private val prefs by inject<AppPreferences>()
    private val api by inject<HimabuApi>()
    private val analytics by inject<AnalyticsManager>()
    private val adsManager by inject<AdManager>()
    private val fileStore by inject<FileManager>()
    private val headerInterceptor by inject<HeaderInterceptor>()
    private val chatInteractor by inject<ChatRoomRepository>()
    private val userInteractor by inject<AccountRepository>()
    private val paymentInteractor by inject<PaymentInteractor>()
    private val videoEditor by inject<FfmpegVideoEditor>()

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Installed in attachBaseContext so classes in secondary dex files can be loaded before
        // onCreate runs.
        MultiDex.install(this)
    }

    @SuppressLint("CheckResult")
    override fun onCreate() {
        super.onCreate()

        // Must run before any injected field is read, since `config` on the next lines resolves
        // through this module list.
        startKoin(this, listOf(
                resourcesModule,
                adsModule,
                analyticsModule,
                apiModule,
                externalApiModule,
                settingsModule,
                schoolModule,
                socialModule,
                utilityModule
        ))

        LogConfig.apply {
            tag = "Himabu"
            // Debug builds get Log.VERBOSE (2), which passes both the error (>= 1) and success (>=
            // 2) thresholds used below. Other builds get 0, which suppresses all of that logging.
            level = if (config.isDebug) Log.VERBOSE else 0
        }

        // Installed before any stream below is subscribed, so errors RxJava sends to its global
        // handler are logged rather than left to its default handling.
        subscribeErrorLog()

        val crashlytics = CrashlyticsCore.Builder().apply {
            // Crash reporting is turned off in debug builds.
            disabled(config.isDebug)
        }
        Fabric.with(this, Crashlytics.Builder().apply {
            core(crashlytics.build())
        }.build())

        videoEditor.checkFfmpegSupport()

        initTwitter()

        registerLifecycleHandlers()

        checkPasscode()

        getClientIP()
        measureNetworkSpeed()
        getGifCategories()
        getUserContent()

        clearTargetBlockList()

        deletePictures()
        deleteVideos()

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }

    // Logs the outcome of the request (errors at level 1, successes at level 2) and passes it on unchanged.
    private fun <T> Single<T>.subscribeLogged(
            name: String
    ): Single<T> {
        // doOnEvent fires once with either a value or an error and passes the event through
        // unchanged. Callers can therefore chain it between subscribeOn and subscribe without
        // altering the result.
        return doOnEvent { _, error ->
            if (error != null) {
                if (LogConfig.level >= 1) {
                    Log.e(
                            "${LogConfig.tag}.${LogConfig.tagFor(this@subscribeLogged)}",
                            "${Thread.currentThread().name} $name error: $error"
                    )
                }
            } else {
                if (LogConfig.level >= 2) {
                    Log.d(
                            "${LogConfig.tag}.${LogConfig.tagFor(this@subscribeLogged)}",
                            "${Thread.currentThread().name} $name success!"
                    )
                }
            }
        }
    }

    private fun initTwitter() {
        Twitter.initialize(TwitterConfig.Builder(this)
                .twitterAuthConfig(TwitterAuthConfig(
                        config.twitterConsumerKey,
                        config.twitterConsumerSecret
                ))
                .debug(config.isDebug)
                .build()
        )
    }

    private fun subscribeErrorLog() {
        // This is a single process-wide handler and replaces any handler set earlier. It logs at
        // the same level-1 threshold as subscribeLogged errors.
        RxJavaPlugins.setErrorHandler { error ->
            if (LogConfig.level >= 1) {
                Log.e(
                        "${LogConfig.tag}.${LogConfig.tagFor(this@HimabuApplication)}",
                        "${Thread.currentThread().name} $error"
                )
            }
        }
    }

    private fun checkPasscode() {
        LockManager.getInstance(this).apply {
            // The lock activity is registered on every start, but locking is enabled only when the
            // saved preference is on.
            setLockActivity(PasscodeActivity::class.java)
            setTimeout(5)
            if (prefs.passcodeEnabled) enable()
        }
    }

    private fun registerLifecycleHandlers() {
        // Order matters only in that these three objects all receive every activity callback from
        // here on.
        registerActivityLifecycleCallbacks(lifecycle)
        registerActivityLifecycleCallbacks(adsManager)
        registerActivityLifecycleCallbacks(analytics)
    }

    private fun getClientIP() {
        // The timestamp response also carries the caller's IP, which the header interceptor
        // stores. The error handler is empty, so on failure clientIP keeps whatever value it
        // already had.
        api.getTimestamp()
                .subscribeOn(Schedulers.io())
                .subscribeLogged("sync get ip")
                .subscribe(
                        { response ->
                            headerInterceptor.clientIP = response.ipAddress
                        },
                        {}
                )
    }

    private fun measureNetworkSpeed() {
        // The measured size is stored as a string, so a result of 512 becomes "512 kbps". Failures
        // are ignored.
        NetworkUtils.measureDownloadSize("http://speedtest.app.example/kaeru.jpg")
                .subscribe(
                        { size ->
                            headerInterceptor.connectionSpeed = "$size kbps"
                        },
                        {}
                )
    }

    private fun getGifCategories() {
        // The fetched value is discarded; only the log line named "sync gif save" reports the
        // outcome.
        chatInteractor.fetchGifCategories().toSingle()
                .subscribeOn(Schedulers.io())
                .subscribeLogged("sync gif save")
                .subscribe(
                        {},
                        {}
                )
    }

    private fun getUserContent() {
        // These syncs run only when a user is signed in. The three requests are independent and
        // each subscribes on the io scheduler.
        account.currentUser?.let {
            chatInteractor.fetchStickerPacks().toSingle()
                    .subscribeOn(Schedulers.io())
                    .subscribeLogged("sync sticker save")
                    .subscribe({}, {})

            userInteractor.getRecommendedUserIds().toSingle()
                    .subscribeOn(Schedulers.io())
                    .subscribeLogged("sync recommended user ids save")
                    .subscribe({}, {})

            userInteractor.getBlockedUserIds().toSingle()
                    .subscribeOn(Schedulers.io())
                    .subscribeLogged("sync block users save")
                    .subscribe({}, {})

            // The billing check runs only when shouldCheckVipSubscription, given the preferences,
            // says one is due.
            if (it.shouldCheckVipSubscription(prefs)) {
                val billingManager = BillingManager(this)
                // The check time is saved and the connection closed before the early return. A
                // non-VIP result still counts as a completed check, and the server refresh runs
                // only when billing reports the VIP product.
                billingManager.startConnection {
                    val hasVip = billingManager.hasSubscription(config.iapProductIdVip)
                    prefs.lastVipSubscriptionCheckedTime = TimeUtils.currentSeconds()
                    billingManager.endConnection()
                    if (hasVip.not()) return@startConnection
                    paymentInteractor.refreshSubscription()
                            .subscribeOn(Schedulers.io())
                            .subscribeLogged("refresh vip subscription")
                            .subscribe({}, {})
                }
            }
        }
    }

    private fun clearTargetBlockList() {
        // Both local block lists are reset on each cold start, so their entries last only for one
        // process lifetime.
        prefs.localPostBlockList = listOf()
        prefs.localGroupBlockList = listOf()
    }

    private fun deletePictures() {
        // Stored pictures and videos are removed on each cold start.
        fileStore.clearPictures()
    }

    private fun deleteVideos() {
        fileStore.clearVideos()
    }
}
