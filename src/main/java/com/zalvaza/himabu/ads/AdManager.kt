/*
 * Sets up the ad SDKs and runs the ad flows the app triggers. The constructor initializes each
 * SDK, reads VIP state and registers for EventBus events. Lifecycle callbacks then keep
 * currentActivity pointing at the resumed BaseActivity, and every method that needs an activity
 * does nothing while it is null. A WordMeaning event loads an interstitial and opens a dialog
 * whose button plays it. Rewarded videos report through rewardEvents, and banner and branding
 * loads are gated on adsEnabled and the FiveAd flag.
 */
package com.zalvaza.himabu.ads

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.elvovia.ad.FiveAd
import com.elvovia.ad.FiveAdConfig
import com.elvovia.ad.FiveAdFormat
import com.google.android.gms.ads.MobileAds
import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.event.WordMeaning
import com.zalvaza.himabu.main.MainActivity
import com.zalvaza.himabu.model.Gender
import com.zalvaza.himabu.base2.BaseActivity
import app.qr.util.TimeUtils
import io.reactivex.Observable
import io.reactivex.Single
import jp.bralevio.android.ads.banner.BannerAdLoader
import jp.bralevio.android.ads.banner.BrandingAdLoader
import jp.bralevio.android.ads.banner.InterstitialAdController
import jp.bralevio.android.ads.banner.RewardedVideoController
import jp.bralevio.android.utils.view.screenSize
import java.util.EnumSet
import java.util.concurrent.TimeUnit

class AdManager(
        context: Context,
        private val config: AdsConfig,
        private val prefs: AppPreferences,
        private val account: AccountManager
) : Application.ActivityLifecycleCallbacks {

    /**
     * Set on resume and cleared on any pause, so it is non-null only while a BaseActivity is in
     * the foreground.
     */
    private var currentActivity: BaseActivity? = null

    private val rewardEventsSubject = io.reactivex.subjects.PublishSubject.create<Unit>()

    private val rewardLoader = RewardedVideoController()
    private val interstitialLoader = InterstitialAdController()

    /**
     * True when no user is stored or the stored user is not VIP; recomputed by refreshVipStatus.
     */
    private var adsEnabled: Boolean = true

    val isAdsEnabled: Boolean get() = adsEnabled

    val rewardEvents: Observable<Unit> = rewardEventsSubject.hide()

    init {
        // initialize AdMob
        MobileAds.initialize(context, config.adMobAppId)

        // initialize Five Ad
        if (config.isFiveAdEnable) {
            // Runs only when the config enables FiveAd, limited to the custom-layout format and in
            // test mode when isDebug is set.
            FiveAdConfig(config.fiveAppId).apply {
                formats = EnumSet.of(FiveAdFormat.CUSTOM_LAYOUT)
                isTest = config.isDebug
                FiveAd.initialize(context, this)
            }
        }

        MoPub.initializeSdk(context, SdkConfiguration.Builder(config.moPubAdUnitId).build(), null)

        // AppLovin GDPRの準備
        AppLovinSdk.initializeSdk(context)
        // Consent is recorded as granted for every user, with no prompt here.
        AppLovinPrivacySettings.setHasUserConsent(true, context)

        refreshVipStatus()

        // Registration lets EventBus deliver WordMeaning events to onEventMainThread on the main
        // thread.
        de.greenrobot.event.EventBus.getDefault().register(this)
    }

    /**
     * Only starts a load, unless one is already loaded; it never displays the ad. A FEMALE user
     * gets the women's unit ID, and any other or unknown gender gets the default one.
     */
    private fun showInterstitialIfNeeded() {

        if (interstitialLoader.isAdLoaded()) {
            return
        }
        currentActivity?.let { activity ->
            val unitId = when (account.currentUser?.gender()) {
                Gender.FEMALE -> config.adMobInterstitialWomanAdUnitId
                else -> config.adMobInterstitialAdUnitId
            }
            interstitialLoader.loadAd(activity, unitId)
        }

    }

    private fun showNoAdAlert() {
        currentActivity?.let { activity ->
            AlertDialog.Builder(activity).apply {
                setMessage(com.bralevio.himabuThai.R.string.common_alert_no_ad)
                setNegativeButton(com.bralevio.himabuThai.R.string.common_got_it, null)
            }
                    .show()
        }
    }

    fun isRewardReady(): Boolean {
        return rewardLoader.isAdLoaded()
    }

    fun loadRewardAd() {
        currentActivity?.let { activity ->
            val adUnitId = when (account.currentUser?.gender()) {
                Gender.FEMALE -> config.adMobRewardWomanAdUnitId
                else -> config.adMobRewardAdUnitId
            }
            // The callback publishes Unit on rewardEvents whenever the controller invokes
            // onRewarded.
            rewardLoader.loadAd(
                    activity,
                    adUnitId,
                    onRewarded = {
                        rewardEventsSubject.onNext(Unit)
                    }
            )
        }
    }

    fun refreshVipStatus() {
        val user = account.currentUser
        adsEnabled = user == null || !user.vip
    }

    fun showRewardAd() {
        rewardLoader.showAd()
    }

    /**
     * Measured from the last branding ad close: closed at 10:00, it returns false at 10:30 and
     * true only once more than an hour has passed.
     */
    fun isInterstitialDue(): Boolean {
        return TimeUtils.currentMillis() - prefs.lastBrandingAdCloseTime > TimeUnit.HOURS.toMillis(1)
    }

    /**
     * Emits an error rather than a banner when the user is VIP or FiveAd is off, so subscribers
     * must handle onError; the width passed is screenSize's x value.
     */
    fun loadBannerAd(context: Context): Single<View> {
        return if (adsEnabled && config.isFiveAdEnable) {
            BannerAdLoader.loadBanner(context, config.fiveBannerAdSlotId, context.screenSize.x)
        } else {
            Single.error(Throwable("Ad is not enabled"))
        }
    }

    /**
     * When ads are disabled or no activity is resumed, the callback is never called.
     */
    fun showAdWithCallback(callback: BrandingAdLoader.BrandingAdCallback) {
        currentActivity?.let { activity ->
            if (adsEnabled && config.isFiveAdEnable) {
                BrandingAdLoader.loadBrandingAd(activity, config.fiveBrandingAdSlotId, activity.screenSize.x, callback)
            }
        }
    }

    /**
     * Stores the time that isInterstitialDue measures from.
     */
    fun markAdShown() {
        prefs.lastBrandingAdCloseTime = TimeUtils.currentMillis()
    }

    /**
     * The load starts before the dialog opens, so the ad may be ready by the time the button is
     * pressed.
     */
    fun onEventMainThread(event: WordMeaning) {
        showInterstitialIfNeeded()
        showAlert(event.meaning)
    }

    private fun showAlert(message: String?) {
        if (message == null) {
            return
        }
        currentActivity?.let { activity ->
            AlertDialog.Builder(activity)
                    .apply {
                        setCancelable(false)
                        setMessage(message)
                        // If nothing is loaded yet, a fresh load starts and the user is told no ad
                        // is available.
                        setPositiveButton(com.bralevio.himabuThai.R.string.common_see_ad) { _, _ ->
                            if (interstitialLoader.isAdLoaded()) {
                                interstitialLoader.showAd()
                            } else {
                                showInterstitialIfNeeded()
                                // 広告見れない場合
                                showNoAdAlert()
                            }
                        }
                    }
                    .show()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (activity is MainActivity) {
            refreshVipStatus()
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        // no-op
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {
        //no-op
    }

    override fun onActivityStarted(activity: Activity) {
        //no-op
    }

    override fun onActivityStopped(activity: Activity) {
        //no-op
    }


    /**
     * Resuming MainActivity refreshes VIP state and preloads an interstitial.
     */
    override fun onActivityResumed(activity: Activity) {
        if (activity is BaseActivity) {
            currentActivity = activity
        }

        if (activity is MainActivity) {
            refreshVipStatus()
            showInterstitialIfNeeded()
        }
    }

    /**
     * Cleared for every activity, whether or not it is a BaseActivity.
     */
    override fun onActivityPaused(activity: Activity) {
        currentActivity = null
    }

    companion object

}
