/*
 * Carries the remote settings reply as a two-level tree, reached as getApp().getSettings() and
 * then one getter per setting. The fields have no setters; they are only filled when the JSON
 * reply is deserialized into these classes, and the getters hand the text back unchanged. Any
 * level the reply lacks stays null, so a caller checks the app and the settings object before
 * reading a setting, and parses numbers, versions and lists itself.
 */
package com.zalvaza.himabu.api.response;

/**
 * Reply of HimabuApi.getAppConfig: the remote settings of the app named by
 * HimabuConfig.remoteConfigAppName. Every setting arrives as text (flags as "1"/"0") and is null
 * when absent. Field names follow the JSON keys after the snake_case mapping set up in
 * ApiModules (e.g. kentaReactivationInAppPrice is kenta_reactivation_in_app_price).
 *
 * Written in Java because AppConfigRepository reads the settings through getter methods.
 */
public class GetApplicationConfigResponse {

    /**
     * Null when the reply has no app object.
     */
    private Application app;

    public Application getApp() {
        return app;
    }

    /**
     * Static so it can be created without an enclosing GetApplicationConfigResponse instance,
     * which a reflective deserializer needs; the same holds for Config.
     */
    public static class Application {

        /**
         * Null when the app object carries no settings, which leaves every Config getter out of
         * reach.
         */
        private Config settings;

        public Config getSettings() {
            return settings;
        }

        public static class Config {
            // maintenance
            private String isMaintenanced;
            private String maintenanceUrl;
            private String maintenanceFeatures;

            // general
            private String useRandomMessageRefreshRate;
            private String botTexts;
            private String isOnWebrtcVideo;
            /**
             * A percentage kept as text; nothing here checks its range, so a non-number or a value
             * outside 0 to 100 reaches the caller unchanged.
             */
            private String fiveAdShowingPercent;
            private String promotionStickerPackIds;
            private String shouldShowSuggestedUsersInCircle;
            private String isGenerationGroupCheckForReviewEnabled;

            // news and campaigns
            private String newsVersion;
            private String newsTitle;
            private String newsUrl;
            private String twitterPromotionVersion;
            private String twitterPromotionTweetUrl;

            // prices
            private String kentaReactivationInAppPrice;
            /**
             * Like the price above, kept as the text the server sent; it is not parsed into a
             * number here.
             */
            private String kentaCheapReactivationInAppPrice;

            // versions
            private String latestAndroidVersion;
            /**
             * Versions stay text, so comparing them with the installed version needs parsing,
             * since text order puts "10" before "9".
             */
            private String minimumAppVersionRequired;
            private String minimumAndroidVersionSupported;

            // verification
            private String isIdCardCheckRequiredBlockerViewEnabled;
            private String idCardCheckRequiredGroupCategoryIds;
            private String idCardCheckRequiredGenders;
            private String isPhoneVerificationRequiredBlockerViewEnabled;

            /**
             * Named like a test but returns the text flag, not a boolean; null means the reply
             * left the setting out, which differs from "0".
             */
            public String isMaintenanced() {
                return isMaintenanced;
            }

            public String getMaintenanceUrl() {
                return maintenanceUrl;
            }

            /** Comma-separated names of the features under maintenance. */
            public String getMaintenanceFeatures() {
                return maintenanceFeatures;
            }

            public String getUseRandomMessageRefreshRate() {
                return useRandomMessageRefreshRate;
            }

            /** Comma-separated texts. */
            public String getBotTexts() {
                return botTexts;
            }

            public String isOnWebrtcVideo() {
                return isOnWebrtcVideo;
            }

            public String getFiveAdShowingPercent() {
                return fiveAdShowingPercent;
            }

            /** Comma-separated ids. */
            public String getPromotionStickerPackIds() {
                return promotionStickerPackIds;
            }

            public String getShouldShowSuggestedUsersInCircle() {
                return shouldShowSuggestedUsersInCircle;
            }

            public String isGenerationGroupCheckForReviewEnabled() {
                return isGenerationGroupCheckForReviewEnabled;
            }

            public String getNewsVersion() {
                return newsVersion;
            }

            public String getNewsTitle() {
                return newsTitle;
            }

            public String getNewsUrl() {
                return newsUrl;
            }

            public String getTwitterPromotionVersion() {
                return twitterPromotionVersion;
            }

            public String getTwitterPromotionTweetUrl() {
                return twitterPromotionTweetUrl;
            }

            public String getKentaReactivationInAppPrice() {
                return kentaReactivationInAppPrice;
            }

            public String getKentaCheapReactivationInAppPrice() {
                return kentaCheapReactivationInAppPrice;
            }

            public String getLatestAndroidVersion() {
                return latestAndroidVersion;
            }

            public String getMinimumAppVersionRequired() {
                return minimumAppVersionRequired;
            }

            public String getMinimumAndroidVersionSupported() {
                return minimumAndroidVersionSupported;
            }

            public String isIdCardCheckRequiredBlockerViewEnabled() {
                return isIdCardCheckRequiredBlockerViewEnabled;
            }

            /** Comma-separated ids. */
            public String getIdCardCheckRequiredGroupCategoryIds() {
                // Kept as one string for the caller to split; note that String.split on an empty
                // string still yields one empty element.
                return idCardCheckRequiredGroupCategoryIds;
            }

            /** Comma-separated gender values. */
            public String getIdCardCheckRequiredGenders() {
                return idCardCheckRequiredGenders;
            }

            /**
             * Like the other flags, null when absent, so the caller chooses the default itself.
             */
            public String isPhoneVerificationRequiredBlockerViewEnabled() {
                return isPhoneVerificationRequiredBlockerViewEnabled;
            }
        }
    }
}
