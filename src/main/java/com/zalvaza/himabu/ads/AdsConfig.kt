/*
 * Bundles the app and unit IDs for each ad SDK plus two switches, with one preset for debug builds
 * and one for release. AdManager picks the Woman variants of the reward and interstitial units
 * when the current user's gender is FEMALE. isFiveAdEnable decides whether FiveAd is initialized
 * and whether banner and branding loads run.
 */
package com.zalvaza.himabu.ads

/**
 * As a data class it gets value equality and copy(), so a preset can be varied without restating
 * every ID.
 */
data class AdsConfig(
        val isDebug: Boolean = false,
        val adMobAppId: String,
        val adMobNativeAdUnitId: String,
        val adMobRewardAdUnitId: String,
        val adMobRewardWomanAdUnitId: String,
        val adMobInterstitialAdUnitId: String,
        val adMobInterstitialWomanAdUnitId: String,
        val moPubAdUnitId: String,
        val isFiveAdEnable: Boolean,
        val fiveAppId: String,
        val fiveInFeedAdSlotId: String,
        val fiveInFeedAdSlotIdDarkMode: String,
        val fiveBannerAdSlotId: String,
        val fiveBrandingAdSlotId: String
) {
    companion object {
        /**
         * FiveAd is switched on here, so AdManager initializes it and serves banner and branding
         * ads in builds using this preset.
         */
        val debugConfig = AdsConfig(
                adMobAppId = "YOUR_DEBUG_ADMOB_APP_ID",
                adMobNativeAdUnitId = "YOUR_DEBUG_ADMOB_NATIVE_AD_UNIT_ID",
                adMobRewardAdUnitId = "YOUR_DEBUG_ADMOB_REWARD_AD_UNIT_ID",
                adMobRewardWomanAdUnitId = "YOUR_DEBUG_ADMOB_REWARD_WOMAN_AD_UNIT_ID",
                adMobInterstitialAdUnitId = "YOUR_DEBUG_ADMOB_INTERSTITIAL_AD_UNIT_ID",
                adMobInterstitialWomanAdUnitId = "YOUR_DEBUG_ADMOB_INTERSTITIAL_WOMAN_AD_UNIT_ID",
                moPubAdUnitId = "YOUR_DEBUG_MOPUB_AD_UNIT_ID",
                isFiveAdEnable = true,
                fiveAppId = "YOUR_DEBUG_FIVE_APP_ID",
                fiveInFeedAdSlotId = "YOUR_DEBUG_FIVE_IN_FEED_AD_SLOT_ID",
                fiveInFeedAdSlotIdDarkMode = "YOUR_DEBUG_FIVE_IN_FEED_AD_SLOT_ID_DARK_MODE",
                fiveBannerAdSlotId = "YOUR_DEBUG_FIVE_BANNER_AD_SLOT_ID",
                fiveBrandingAdSlotId = "YOUR_DEBUG_FIVE_BRANDING_AD_SLOT_ID"
        )


        /**
         * FiveAd is switched off here, so AdManager skips its initialization, loadBannerAd always
         * emits an error and showAdWithCallback does nothing.
         */
        val releaseConfig = AdsConfig(
                adMobAppId = "YOUR_RELEASE_ADMOB_APP_ID",
                adMobNativeAdUnitId = "YOUR_RELEASE_ADMOB_NATIVE_AD_UNIT_ID",
                adMobRewardAdUnitId = "YOUR_RELEASE_ADMOB_REWARD_AD_UNIT_ID",
                adMobRewardWomanAdUnitId = "YOUR_RELEASE_ADMOB_REWARD_WOMAN_AD_UNIT_ID",
                adMobInterstitialAdUnitId = "YOUR_RELEASE_ADMOB_INTERSTITIAL_AD_UNIT_ID",
                adMobInterstitialWomanAdUnitId = "YOUR_RELEASE_ADMOB_INTERSTITIAL_WOMAN_AD_UNIT_ID",
                moPubAdUnitId = "YOUR_RELEASE_MOPUB_AD_UNIT_ID",
                isFiveAdEnable = false,
                fiveAppId = "",
                fiveInFeedAdSlotId = "",
                fiveInFeedAdSlotIdDarkMode = "",
                fiveBannerAdSlotId = "",
                fiveBrandingAdSlotId = ""
        )
    }
}
