/*
 * Keeps the app's persistent settings in one SharedPreferences store and exposes each entry as a
 * Kotlin property whose getter and setter read and write a fixed key through a PreferenceDelegate.
 * Typed factory functions build those delegates from a reader and writer pair. Lists are stored as
 * comma-joined strings and enums are stored by constant name. migrate walks a stored schema
 * version up to CURRENT_VERSION, deleting or moving obsolete keys, and rewritePreferences wipes
 * the store while carrying over a chosen set of values. Writes are committed with apply, so
 * in-memory values change at once while disk writes happen asynchronously.
 */
package com.zalvaza.himabu

import android.content.SharedPreferences
import com.zalvaza.himabu.base.ThemeModeController
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * 共通アプリ設定（SharedPreferences）
 */
class AppPreferences(private val prefs: SharedPreferences) {

    /**
     * CURRENT_VERSION is the default target for migrate; with a value of 5, the when-block steps
     * for stored versions 0 through 4 are the ones that can run.
     */
    companion object {
        const val CURRENT_VERSION = 5
    }

    /**
     * The schema version is stored under current_version and reads 0 when the key is absent, so a
     * store that has never been migrated starts at migrate's first step. Only migrate and
     * rewritePreferences change it.
     */
    private var version by intDelegate(prefs, "current_version", 0)

    var pauseTime by longDelegate(prefs, "pref_lifecycle_time", 0)
    var effectSoundSettingEnabled by booleanDelegate(prefs, "effect_sound_setting", true)
    var lessDataModeSettingEnabled by booleanDelegate(prefs, "less_data_mode_setting", false)
    var videoAutoPlayEnabled by booleanDelegate(prefs, "video_auto_play", true)
    var noReplyTimelineSettingEnabled by booleanDelegate(prefs, "no_reply_timeline_setting", false)
    var wakeupNotificationEnabled by booleanDelegate(prefs, "wakeup_notification", true)
    var passcodeEnabled by booleanDelegate(prefs, "passcode_enable", false)
    var serverMaintenancing by booleanDelegate(prefs, "is_maintenance", false)
    var webRtcVideoEnabled by booleanDelegate(prefs, "is_on_webrtc_video", false)
    var flatFontSizeEnabled by booleanDelegate(prefs, "flat_font_size", false)
    var flatFontColorEnabled by booleanDelegate(prefs, "flat_font_color", false)
    // Switches of the generic OptionSwitchItemA..D setting items
    var optionAEnabled by booleanDelegate(prefs, "option_a", false)
    var optionBEnabled by booleanDelegate(prefs, "option_b", false)
    var optionCEnabled by booleanDelegate(prefs, "option_c", false)
    var optionDEnabled by booleanDelegate(prefs, "option_d", false)
    var shouldShowNews by booleanDelegate(prefs, "news_show", false)
    var shouldShowTutorial by booleanDelegate(prefs, "should_show_tutorial", false)
    var shouldShowTwitterFollowingBanner by booleanDelegate(prefs, "should_show_twitter_following_banner", false)
    var shouldShowTwitterCampaign by booleanDelegate(prefs, "should_show_twitter_campaign", false)
    var shouldShowFootprintSettingBanner by booleanDelegate(prefs, "should_show_footprint_setting_banner", true)
    var shouldCheckTwitterFollowingStatus by booleanDelegate(prefs, "should_check_twitter_following_status", true)
    var termShowed by booleanDelegate(prefs, "term_showed", false)
    var reviewShowed by booleanDelegate(prefs, "review_showed", false)
    var isCallTimelineSortedByPopularity by booleanDelegate(prefs, "call_timeline_sort_popularity", false)
    var hasUnreadNotifications by booleanDelegate(prefs, "unread_notifications", false)
    var hasUnreadChats by booleanDelegate(prefs, "unread_chats", false)
    var hasUnreadGroups by booleanDelegate(prefs, "unread_groups", false)
    var useRandomMessageRefreshRate by booleanDelegate(prefs, "use_random_message_refresh_rate", false)
    var tooltipShouldShowHimachat by booleanDelegate(prefs, "tooltip_should_show_himachat", true)
    var tooltipShouldShowCallTimeline by booleanDelegate(prefs, "tooltip_should_show_call_timeline", true)
    var tooltipShouldShowCallPosting by booleanDelegate(prefs, "tooltip_should_show_call_posting", true)
    var tooltipShouldShowProfileChat by booleanDelegate(prefs, "tooltip_should_show_profile_chat", true)
    var tooltipShouldShowProfileLetter by booleanDelegate(prefs, "tooltip_should_show_profile_letter", true)
    var tooltipShouldShowPostCreate by booleanDelegate(prefs, "tooltip_should_show_post_create", true)
    /**
     * The three local block lists pass no limit, so the stored comma-joined string grows with
     * every id the caller keeps in the list.
     */
    var localUserBlockList by longListDelegate(prefs, "local_user_block_list", emptyList())
    var localPostBlockList by longListDelegate(prefs, "local_post_block_list", emptyList())
    var localGroupBlockList by longListDelegate(prefs, "local_group_block_list", emptyList())
    /**
     * The limit of 20 applies only on write: the setter keeps the first 20 elements in list order,
     * so a 25-element list stores elements 1 to 20. The getter returns whatever was stored.
     */
    var recentUsedStickerIdList by longListDelegate(prefs, "recent_used_sticker_id_list", emptyList(), 20)
    var recentUsedGifIdList by longListDelegate(prefs, "recent_used_gif_id_list", emptyList(), 20)
    var recommendedUserIdList by longListDelegate(prefs, "recommended_user_id_list", emptyList())
    /**
     * This list is stored as a comma-joined string capped at the first 10 entries on write.
     * Entries must not contain commas, because reading splits on them, and leading or trailing
     * spaces in an entry are trimmed away.
     */
    var webRtcJoinedCalls by stringListDelegate(prefs, "webrtc_joined_calls", emptyList(), 10)
    var createChatRoomHourLimitCount by intDelegate(prefs, "limit_hour_count_of_chat_room", 0)
    var sameMessageLimitCount by intDelegate(prefs, "limit_count_of_same_message", 0)
    var samePostTextLimitCount by intDelegate(prefs, "limit_count_of_same_post_text", 0)
    var lastSelectedStickerPackIndex by intDelegate(prefs, "last_selected_sticker_pack_index", 0)
    var lastSelectedGifCategoryIndex by intDelegate(prefs, "last_selected_gif_category_index", 0)
    var latestNewsVersion by intDelegate(prefs, "news_version", 0)
    var latestAppVersion by intDelegate(prefs, "latest_app_version", 0)
    var latestTwitterCampaignVersion by intDelegate(prefs, "twitter_campaign_version", 0)
    var lastPostedTextColor by intDelegate(prefs, "post_text_color_setting", 0)
    var lastSearchPlaceIndex by intDelegate(prefs, "last_search_place_index", 0)
    var lastSearchSchoolTypeIndex by intDelegate(prefs, "last_search_school_type_index", 0)
    var lastSearchSchoolYearIndex by intDelegate(prefs, "last_search_school_year_index", 0)
    var lastSnsShareText by stringDelegate(prefs, "last_sns_share_text", "")
    /**
     * The default of 50 applies until a value is written; neither the getter nor the setter checks
     * that the stored number stays within 0 to 100.
     */
    var fiveAdShowingPercent by intDelegate(prefs, "five_ad_showing_percent", 50)
    var lastDateInYearGroupCreated by intDelegate(prefs, "last_time_group_create", 0)
    var lastSchoolInfoUpDateTime by longDelegate(prefs, "last_school_info_update_time", 0)
    var lastTimeRoomWasUpdated by longDelegate(prefs, "last_update_room", 0)
    var lastTimeGroupUnreadWasUpdated by longDelegate(prefs, "last_update_group_unread", 0)
    var lastBrandingAdCloseTime by longDelegate(prefs, "last_branding_ad_close_time", 0)
    var lastIdCardCheckSubmitTime by longDelegate(prefs, "last_id_card_check_submit_time", 0)
    var blockCallFeedbackUntil by longDelegate(prefs, "block_call_feedback_until", 0)
    var hideFirstPostPromotingUntil by longDelegate(prefs, "hide_first_post_promoting_until", 0)
    var lastVipSubscriptionCheckedTime by longDelegate(prefs, "last_vip_subscription_checked_time", 0)
    var createChatRoomLimitHour by longDelegate(prefs, "limit_hour_of_chat_room", 0)
    var lastSearchNickname by stringDelegate(prefs, "last_search_nickname", "")
    var lastSearchBio by stringDelegate(prefs, "last_search_bio", "")
    var minimumAppVersionRequired by stringDelegate(prefs, "minimum_app_version_required", "9.0")
    var unbanInAppPrice by stringDelegate(prefs, "kenta_reactivation_in_app_price", "2500")
    var cheapUnbanInAppPrice by stringDelegate(prefs, "kenta_cheap_reactivation_in_app_price", "500")
    var twitterCampaignUrl by stringDelegate(prefs, "twitter_campaign_url", "")
    var passcode by stringDelegate(prefs, "passcode", "")
    var newsTitle by stringDelegate(prefs, "news_title", "")
    var newsUrl by stringDelegate(prefs, "news_url", "")
    var lastPostText by stringDelegate(prefs, "last_post_text", "empty-last-post-text")
    var lastMessageText by stringDelegate(prefs, "last_message_text", "")
    var botTexts by stringDelegate(prefs, "bot_texts", "")
    var snsShareRewardClaimedForSticker by booleanDelegate(prefs, "sns_share_reward_claimed_for_sticker", false)
    var promotionStickerPackIdList by longListDelegate(prefs, "promotion_sticker_pack_id_list", emptyList())
    var followedAllRecommendedUsers by booleanDelegate(prefs, "followed_all_recommended_users", false)
    var hasLoginBefore by booleanDelegate(prefs, "has_login_before", false)
    var isProfileSetupFinished by booleanDelegate(prefs, "is_profile_setup_finished", false)
    var hasSeenFollowPrompt by booleanDelegate(prefs, "has_seen_follow_prompt", false)
    var appLanguage by stringDelegate(prefs, "app_language", "")
    var isProduction by booleanDelegate(prefs, "is_production", false)
    var phoneNumberCheckRequired by booleanDelegate(prefs, "phone_number_check_required", false)
    var phoneNumberCheckCompleted by booleanDelegate(prefs, "phone_number_check_completed", false)
    var phoneNumberCheckRequiredBlockerViewEnabled by booleanDelegate(prefs, "phone_number_check_required_blocker_view_enabled", false)
    var idCardCheckStatus by stringDelegate(prefs, "id_card_check_status", "")
    var idCardCheckRequired by booleanDelegate(prefs, "id_card_check_required", false)
    var idCardCheckRequiredBlockerViewEnabled by booleanDelegate(prefs, "id_card_check_required_blocker_view_enabled", false)
    var idCardCheckRequiredGroupCategoryIds by longListDelegate(prefs, "id_card_check_required_group_category_ids", emptyList())
    var idCardCheckRequiredGenders by longListDelegate(prefs, "id_card_check_required_genders", emptyList())
    var idCardCheckSubmittedCount by longDelegate(prefs, "id_card_check_submitted_count", 0)
    /**
     * The mode is persisted as the enum constant's name, so renaming a ThemeMode constant leaves
     * the old stored name unmatched, and the getter then returns NO.
     */
    var darkThemeMode by enumDelegate(prefs, "dark_theme_mode", ThemeModeController.ThemeMode.NO)
    var shouldShowSuggestedUsersInCircle by booleanDelegate(prefs, "should_show_suggested_users_in_circle", false)
    var messageImageAutoDeleteSettingEnabled by booleanDelegate(prefs, "setting_message_image_auto_delete", true)
    var lastHimaNowPostedTimeSeconds by longDelegate(prefs, "last_hima_now_posted_time_seconds", 0)
    var lastChatRoomsLoadedTimeSeconds by longDelegate(prefs, "last_chat_rooms_loaded_time_seconds", 0)
    var lastSentImagesCheckedAlertShowTimeMillis by longDelegate(prefs, "last_sent_images_checked_alert_show_time_millis", 0)
    var maintenanceUrl by stringDelegate(prefs, "maintenance_url", "")
    var minimumAndroidVersionSupported by intDelegate(prefs, "minimum_android_version_supported", 0)
    var isGenerationGroupCheckForReviewEnabled by booleanDelegate(prefs, "is_generation_group_check_for_review_enabled", false)

    /**
     * botTexts is split on commas, and only trailing empty pieces are dropped. An empty string
     * yields an empty list, and "a,,b," yields ["a", "", "b"], keeping the inner empty entry.
     * Pieces are not trimmed.
     */
    val botTextList: List<String>
        get() = botTexts.split(",".toRegex()).dropLastWhile { it.isEmpty() }

    /**
     * One step runs per version, from the stored version up to but not including targetVersion,
     * and then targetVersion is recorded. For example, a stored version of 2 with the default
     * target runs steps 2, 3 and 4 and stores 5. If the stored version is already at or past the
     * target, no step runs, but current_version is still overwritten with targetVersion.
     */
    fun migrate(targetVersion: Int = CURRENT_VERSION) {
        prefs.edit().run {
            // The loop variable shadows the version property; the range is built once from the
            // stored property value before the first iteration.
            for (version in version until targetVersion) {
                when (version) {
                    0 -> {
                        remove("individual_call_with_webrtc_manager")
                        remove("last_young_girl_alert_shown_time")
                        remove("last_fcm_token")
                    }
                    1 -> {
                        remove("is_cassandra_activity_enabled")
                        remove("id_card_check_after_temporary_banned_required")
                        // The old value is read while its key still exists, and a missing key
                        // gives true. It is written through the videoAutoPlayEnabled setter, which
                        // uses its own editor and apply rather than the editor being built here.
                        videoAutoPlayEnabled = prefs.getBoolean("setting_youtube_auto_play", true)
                        remove("setting_youtube_auto_play")
                    }
                    2 -> remove("no_reply_timeline_tutorial_showed")
                    3 -> remove("sns_share_reward_claimed_for_vip")
                    4 -> remove("ads_ban_word_count")
                }
            }

            // The removals above are queued in this same editor, so they and the new version
            // number are applied together by one apply call.
            putInt("current_version", targetVersion)
            apply()
        }
    }

    /**
     * A fixed set of values is snapshotted through their getters, the whole store is cleared, and
     * each snapshot is written back through its setter. Every other key, including passcode,
     * pauseTime and the block lists, returns to its delegate default. Kept values are written
     * explicitly even when they equal the default, so those keys exist afterwards.
     */
    fun rewritePreferences() {
        val keptBotTexts = botTexts
        val keptReviewShowed = reviewShowed
        val keptNewsVersion = latestNewsVersion
        val keptShouldShowNews = shouldShowNews
        val keptNewsUrl = newsUrl
        val keptNewsTitle = newsTitle
        val keptTwitterCampaignVersion = latestTwitterCampaignVersion
        val keptShouldShowTwitterCampaign = shouldShowTwitterCampaign
        val keptAppLanguage = appLanguage
        val keptIsProduction = isProduction
        val keptDarkThemeMode = darkThemeMode
        val keptIdCardCheckSubmittedCount = idCardCheckSubmittedCount
        val keptIdCardCheckRequiredGenders = idCardCheckRequiredGenders
        val keptMaintenanceUrl = maintenanceUrl
        val keptMinimumAndroidVersion = minimumAndroidVersionSupported
        val keptShouldShowHimachat = tooltipShouldShowHimachat
        val keptShouldShowCallTimeline = tooltipShouldShowCallTimeline
        val keptShouldShowCallPosting = tooltipShouldShowCallPosting
        val keptShouldShowProfileChat = tooltipShouldShowProfileChat
        val keptShouldShowProfileLetter = tooltipShouldShowProfileLetter
        val keptShouldShowPostCreate = tooltipShouldShowPostCreate
        // The schema version is carried over so that a later migrate call does not rerun steps
        // that were already applied.
        val keptVersion = version

        // All reads must happen before this line. apply updates the in-memory map at once, so the
        // setters below see an empty store, and their separate apply calls land after the clear.
        prefs.edit().clear().apply()

        version = keptVersion
        botTexts = keptBotTexts
        reviewShowed = keptReviewShowed
        latestNewsVersion = keptNewsVersion
        shouldShowNews = keptShouldShowNews
        newsUrl = keptNewsUrl
        newsTitle = keptNewsTitle
        latestTwitterCampaignVersion = keptTwitterCampaignVersion
        shouldShowTwitterCampaign = keptShouldShowTwitterCampaign
        appLanguage = keptAppLanguage
        isProduction = keptIsProduction
        darkThemeMode = keptDarkThemeMode
        idCardCheckSubmittedCount = keptIdCardCheckSubmittedCount
        idCardCheckRequiredGenders = keptIdCardCheckRequiredGenders
        maintenanceUrl = keptMaintenanceUrl
        minimumAndroidVersionSupported = keptMinimumAndroidVersion
        tooltipShouldShowHimachat = keptShouldShowHimachat
        tooltipShouldShowCallTimeline = keptShouldShowCallTimeline
        tooltipShouldShowCallPosting = keptShouldShowCallPosting
        tooltipShouldShowProfileChat = keptShouldShowProfileChat
        tooltipShouldShowProfileLetter = keptShouldShowProfileLetter
        tooltipShouldShowPostCreate = keptShouldShowPostCreate
    }

    /**
     * This is the shared builder for every typed delegate. reader receives the store, the resolved
     * key and the default, and writer is an Editor extension that returns the editor so the
     * delegate can call apply after it.
     */
    private fun <T : Any> genericDelegate(
        preferences: SharedPreferences,
        defaultValue: T,
        key: String? = null,
        reader: (SharedPreferences, String, T) -> T?,
        writer: SharedPreferences.Editor.(String, T) -> SharedPreferences.Editor
    ): PreferenceDelegate<T> {
        return PreferenceDelegate(preferences, defaultValue, key, reader, writer)
    }

    private fun booleanDelegate(
        preferences: SharedPreferences,
        key: String? = null,
        defaultValue: Boolean
    ): PreferenceDelegate<Boolean> {
        // The reader and writer are the SharedPreferences primitives. getBoolean throws if the key
        // holds a value of another type, and the delegate's getter turns that into the default.
        return genericDelegate(preferences, defaultValue, key, SharedPreferences::getBoolean, SharedPreferences.Editor::putBoolean)
    }

    private fun longDelegate(
        preferences: SharedPreferences,
        key: String? = null,
        defaultValue: Long
    ): PreferenceDelegate<Long> {
        return genericDelegate(preferences, defaultValue, key, SharedPreferences::getLong, SharedPreferences.Editor::putLong)
    }

    private fun intDelegate(
        preferences: SharedPreferences,
        key: String? = null,
        defaultValue: Int
    ): PreferenceDelegate<Int> {
        return genericDelegate(preferences, defaultValue, key, SharedPreferences::getInt, SharedPreferences.Editor::putInt)
    }

    private fun stringDelegate(
        preferences: SharedPreferences,
        key: String? = null,
        defaultValue: String
    ): PreferenceDelegate<String> {
        // getString is declared nullable, and a null result also falls back to the default inside
        // PreferenceDelegate.
        return genericDelegate(preferences, defaultValue, key, SharedPreferences::getString, SharedPreferences.Editor::putString)
    }

    private fun <T : Enum<T>> enumDelegate(
        preferences: SharedPreferences,
        key: String? = null,
        defaultValue: T
    ): PreferenceDelegate<T> {
        return genericDelegate(preferences, defaultValue, key, { it, k, d ->
            val name = it.getString(k, d.name)
            // An unknown stored name falls back to the default
            d::class.java.enumConstants.firstOrNull { constant -> constant.name == name } ?: d
        }, { k, v -> putString(k, v.name) })
    }

    private fun longListDelegate(
        preferences: SharedPreferences,
        key: String? = null,
        defaultValue: List<Long>,
        limit: Int? = null
    ): PreferenceDelegate<List<Long>> {
        // The reader ignores the supplied default: a missing key reads as an empty string, which
        // splits into one empty piece and becomes an empty list. Pieces that do not parse as Long
        // are dropped silently, so "1, x, 3" reads as [1, 3].
        return genericDelegate(preferences, defaultValue, key, { receiver, k, _ ->
            receiver.getString(k, "")
                .orEmpty()
                .split(",")
                .mapNotNull { it.trim().toLongOrNull() }
        }, { k, v ->
            val trimmed = if (limit != null) v.take(limit) else v
            // joinToString uses its default ", " separator, so [1, 2] is stored as "1, 2"; the
            // reader's trim removes the space on the way back.
            putString(k, trimmed.joinToString())
        })
    }

    private fun stringListDelegate(
        preferences: SharedPreferences,
        key: String? = null,
        defaultValue: List<String>,
        limit: Int? = null
    ): PreferenceDelegate<List<String>> {
        // Blank pieces are filtered out before trimming, so a missing key, an empty string or a
        // stray separator never produces an empty element. Like the long-list reader, it ignores
        // the default.
        return genericDelegate(preferences, defaultValue, key, { receiver, k, _ ->
            receiver.getString(k, "")
                .orEmpty()
                .split(",")
                .filter { it.isNotBlank() }
                .map { it.trim() }
        }, { k, v ->
            val trimmed = if (limit != null) v.take(limit) else v
            putString(k, trimmed.joinToString())
        })
    }

    /**
     * This delegate binds one preference key to a property, and the key falls back to the property
     * name when null. Every read goes to the store with no caching, so a change written through
     * the same SharedPreferences elsewhere is seen on the next access.
     */
    private class PreferenceDelegate<T>(
        private val prefs: SharedPreferences,
        private val defaultValue: T,
        private val key: String? = null,
        private val reader: (SharedPreferences, String, T) -> T?,
        private val writer: SharedPreferences.Editor.(String, T) -> SharedPreferences.Editor,
    ) : ReadWriteProperty<Any?, T> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): T {
            // runCatching turns any exception from the reader, such as a type mismatch on the
            // stored value, into null. A null from either source yields defaultValue, so a read
            // never throws.
            return runCatching { reader(prefs, key ?: property.name, defaultValue) }.getOrNull() ?: defaultValue
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            // Each assignment opens a fresh editor and applies it, so consecutive property sets
            // are separate asynchronous writes, not one batch. The elvis operator covers a null
            // value for a nullable T, which stores the default instead.
            prefs.edit().writer(key ?: property.name, value ?: defaultValue).apply()
        }
    }
}
