/*
 * Fetches the remote application config for the configured app name and, when it arrives, copies
 * its settings into AppPreferences and the feature gate before the response reaches the
 * subscriber. Each apply step reads string values from the settings object and converts them in
 * one of three ways: a flag is true only when it parses to 1, a number goes through toIntOrNull,
 * and an id list goes through parseIdList. If the response has no app or no settings, nothing is
 * written. Nothing is fetched or stored until the returned Single is subscribed.
 */
package com.zalvaza.himabu.interactor

import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.api.HimabuApi
import com.zalvaza.himabu.api.response.GetApplicationConfigResponse
import com.zalvaza.himabu.api.response.GetApplicationConfigResponse.Application
import com.zalvaza.himabu.util.FeatureGate
import io.reactivex.Single

class AppConfigRepository(
    private val config: HimabuConfig,
    private val api: HimabuApi,
    private val prefs: AppPreferences,
    private val featureMaintenanceManager: FeatureGate
) {

    /**
     * The apply steps run in this fixed order inside doOnSuccess and touch separate preference
     * keys; an exception thrown by any of them makes the Single fail instead of emitting the
     * response.
     */
    fun fetchAppConfig(): Single<GetApplicationConfigResponse> = run {
        api
            .getAppConfig(config.remoteConfigAppName)
            .doOnSuccess { response ->
                val settings = response.app?.settings ?: return@doOnSuccess
                applyNewsSettings(settings)
                applyTwitterPromotion(settings)
                applyVersionSettings(settings)
                applyKentaPrices(settings)
                applyMaintenanceSettings(settings)
                applyVerificationSettings(settings)
                applyGeneralSettings(settings)
            }
    }

    /**
     * The flag is true only for a value parsing to 1, so "1" gives true while "0", "yes" or a
     * missing value give false; a missing URL or feature list is stored as an empty string,
     * clearing the previous value.
     */
    private fun applyMaintenanceSettings(settings: Application.Config) {
        prefs.serverMaintenancing = (
            settings.isMaintenanced()?.toIntOrNull() == 1
        )
        prefs.maintenanceUrl = settings.getMaintenanceUrl() ?: ""
        featureMaintenanceManager.setFeatures(settings.getMaintenanceFeatures() ?: "")
    }

    /**
     * Missing flags here reset to false, whereas missing bot texts leave the stored value
     * untouched.
     */
    private fun applyGeneralSettings(settings: Application.Config) {
        prefs.useRandomMessageRefreshRate = (
            settings.getUseRandomMessageRefreshRate()?.toIntOrNull() == 1
        )

        settings.getBotTexts()?.let { prefs.botTexts = it }

        prefs.webRtcVideoEnabled = (
            settings.isOnWebrtcVideo()?.toIntOrNull() == 1
        )

        // A parsed value is clamped, so "150" is stored as 100 and "-5" as 0; a non-numeric value
        // such as "abc" keeps the previous percentage.
        settings.getFiveAdShowingPercent()?.let {
            val percentage = it.toIntOrNull()

            if (percentage != null) {
                prefs.fiveAdShowingPercent = percentage.coerceIn(0, 100)
            }
        }

        // Uses "parseIdList" to handle Edge Cases: empty string, trimming input, skipping empty string, skipping invalid entry
        prefs.promotionStickerPackIdList = (
            settings.getPromotionStickerPackIds()?.let { parseIdList(it) } ?: emptyList()
        )

        prefs.shouldShowSuggestedUsersInCircle = (
            settings.getShouldShowSuggestedUsersInCircle()?.toIntOrNull() == 1
        )

        prefs.isGenerationGroupCheckForReviewEnabled = (
            settings.isGenerationGroupCheckForReviewEnabled()?.toIntOrNull() == 1
        )
    }

    /**
     * shouldShowNews changes only when the received version differs from the stored one. For
     * example, with 3 stored, receiving 4 sets it true and stores 4, receiving 4 again changes
     * nothing, and receiving 0 sets it false. Title and URL are overwritten only when present.
     */
    private fun applyNewsSettings(settings: Application.Config) {
        settings.getNewsVersion()
            ?.toIntOrNull()
            ?.let {
                if (it != prefs.latestNewsVersion) {
                    val isNewsVersionShowable = it != 0
                    prefs.shouldShowNews = isNewsVersionShowable
                    prefs.latestNewsVersion = it
                }
            }

        settings.getNewsTitle()
            ?.let { prefs.newsTitle = it }

        settings.getNewsUrl()
            ?.let { prefs.newsUrl = it }
    }

    /**
     * Same version rule as the news step: a new non-zero version turns the campaign on, version 0
     * turns it off, and a repeated version leaves the stored flag alone.
     */
    private fun applyTwitterPromotion(settings: Application.Config) {
        settings.getTwitterPromotionVersion()
            ?.toIntOrNull()
            ?.let {
                if (it != prefs.latestTwitterCampaignVersion) {
                    val isTwitterPromotionVersionShowable = it != 0
                    prefs.shouldShowTwitterCampaign = isTwitterPromotionVersionShowable
                    prefs.latestTwitterCampaignVersion = it
                }
            }
        settings.getTwitterPromotionTweetUrl()?.let { prefs.twitterCampaignUrl = it }
    }

    /**
     * Each price is overwritten only when the server sends it; absent values keep the stored ones.
     */
    private fun applyKentaPrices(settings: Application.Config) {
        settings.getKentaReactivationInAppPrice()?.let { prefs.unbanInAppPrice = it }
        settings.getKentaCheapReactivationInAppPrice()?.let { prefs.cheapUnbanInAppPrice = it }
    }

    /**
     * A missing or non-numeric latest version or minimum Android version resets to 0, while the
     * required minimum app version is kept when absent.
     */
    private fun applyVersionSettings(settings: Application.Config) {
        prefs.latestAppVersion = settings.getLatestAndroidVersion()?.toIntOrNull() ?: 0
        settings.getMinimumAppVersionRequired()?.let { prefs.minimumAppVersionRequired = it }
        prefs.minimumAndroidVersionSupported = (
            settings.getMinimumAndroidVersionSupported()?.toIntOrNull() ?: 0
        )
    }

    /**
     * Missing id lists become empty lists, replacing any stored ids.
     */
    private fun applyVerificationSettings(settings: Application.Config) {
        prefs.idCardCheckRequiredBlockerViewEnabled = (
            settings.isIdCardCheckRequiredBlockerViewEnabled()?.toIntOrNull() == 1
        )
        prefs.idCardCheckRequiredGroupCategoryIds = (
            settings.getIdCardCheckRequiredGroupCategoryIds()?.let { parseIdList(it) }
                ?: emptyList()
        )
        prefs.idCardCheckRequiredGenders = (
            settings.getIdCardCheckRequiredGenders()?.let { parseIdList(it) }
                ?: emptyList()
        )
        prefs.phoneNumberCheckRequiredBlockerViewEnabled = (
            settings.isPhoneVerificationRequiredBlockerViewEnabled()?.toIntOrNull() == 1
        )
    }

    /**
     * Entries are trimmed and unparseable ones dropped, so "1, 2,,x,3" gives [1, 2, 3] and ""
     * gives an empty list.
     */
    private fun parseIdList(s: String): List<Long> = s.split(",")
        .mapNotNull { it.trim().toLongOrNull() }

}
