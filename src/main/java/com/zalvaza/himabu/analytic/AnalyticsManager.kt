/*
 * Sends app activity to several analytics services. Event-bus posts, the account login and logout
 * streams and direct calls all end in trackEvent, which passes one event name and its string
 * parameters to Answers, Firebase, AppsFlyer and Repro. The constructor registers on the default
 * EventBus and subscribes to the account streams, so events only count once an instance exists.
 * User id and profile attributes are pushed on login, on MainActivity creation and on UserHolder
 * posts, and the id is cleared on logout.
 */
package com.zalvaza.himabu.analytic

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.elvovia.ad.FiveAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.api.error.ServerError
import com.zalvaza.himabu.event.ChatImageSentEvent
import com.zalvaza.himabu.event.ChatRoomCreatedEvent
import com.zalvaza.himabu.event.ChatRoomOpenedEvent
import com.zalvaza.himabu.event.Flags
import com.zalvaza.himabu.event.GroupCreatedEvent
import com.zalvaza.himabu.event.GroupJoinedEvent
import com.zalvaza.himabu.event.IntValue
import com.zalvaza.himabu.event.IntentHolder
import com.zalvaza.himabu.event.ServerErrorInfo
import com.zalvaza.himabu.event.TypeHolder
import com.zalvaza.himabu.event.UserBlockedEvent
import com.zalvaza.himabu.event.UserHolder
import com.zalvaza.himabu.event.WordMeaning
import com.zalvaza.himabu.fcm.NotificationType
import com.zalvaza.himabu.main.MainActivity
import com.zalvaza.himabu.model.Gender
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.model.SchoolType
import com.zalvaza.himabu.model.realm.User
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.SingleInstallBroadcastReceiver
import de.greenrobot.event.EventBus
import app.imageloader.ignoreResult
import io.repro.android.Repro

/**
 * Only activity creation does work among the lifecycle callbacks, and it runs only once this
 * object is registered with the Application.
 */
class AnalyticsManager(
  application: Application,
  config: HimabuConfig,
  private val prefs: AppPreferences,
  private val account: AccountManager): Application.ActivityLifecycleCallbacks {

  private val appContext = application.applicationContext
  /**
   * Lazy, so the Answers instance is looked up on first use rather than during construction.
   */
  private val fabricAnalytics by lazy { Answers.getInstance() }

  private val firebaseAnalytics by lazy { FirebaseAnalytics.getInstance(application) }

  /**
   * The AppsFlyer singleton serves both install attribution at startup and as the third sink in
   * trackEvent.
   */
  private val analyticsTracker = AppsFlyerLib.getInstance()

  init {
    // From here on, the onEvent methods receive posts on the posting thread, and onEventMainThread
    // receives them on the main thread.
    EventBus.getDefault().register(this)

    Repro.setup(application, config.reproApiKey)
    Repro.enablePushNotification()

    analyticsTracker.startTracking(application, config.appsflyerApiKey)
    analyticsTracker.registerConversionListener(application, object : AppsFlyerConversionListener {

      override fun onInstallConversionDataLoaded(conversionData: Map<String, String>) {
      // Only campaign, clickid and media_source are copied into the Repro profile, each under an
      // "AppsFlyer: " prefix; all other keys are ignored.
      conversionData.keys.forEach {
          val value = conversionData[it]
          when (it) {
            "campaign" -> { Repro.setStringUserProfile("AppsFlyer: campaign", value) }
            "clickid" -> { Repro.setStringUserProfile("AppsFlyer: clickid", value) }
            "media_source" -> { Repro.setStringUserProfile("AppsFlyer: media_source", value) }
          }
        }
      }
      // Open attribution and both failure callbacks are ignored.
      override fun onAppOpenAttribution(conversionData: Map<String, String>) { }
      override fun onInstallConversionFailure(errorMessage: String) { }
      override fun onAttributionFailure(errorMessage: String) { }
    })

    // The empty error handlers swallow stream errors, so a failing stream stops delivering login
    // or logout events without any log.
    account.logoutEvents.subscribe(::onLogout, {}).ignoreResult()
    account.loginEvents.subscribe(::onLogin, {}).ignoreResult()
  }

  override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
    // With a null current user, setUserId receives null and clears the id, and setUserProperties
    // changes nothing.
    if (activity is MainActivity) {
      with (account.currentUser) {
        setUserId(this?.id?.toString())
        setUserProperties(this)
      }
    }
  }
  override fun onActivityDestroyed(activity: Activity?) { }
  override fun onActivityPaused(activity: Activity?) { }
  override fun onActivityResumed(activity: Activity?) { }
  override fun onActivitySaveInstanceState(activity: Activity?, savedInstanceState: Bundle?) { }
  override fun onActivityStarted(activity: Activity?) { }
  override fun onActivityStopped(activity: Activity?) { }

  /**
   * Receives the intent that InstallReferrerReceiver reposts.
   */
  fun onEvent(event: IntentHolder) {
    with (CustomEvent("Install")) {
      // The Install event is logged only when a referrer extra exists, but the intent is still
      // passed to SingleInstallBroadcastReceiver on every call.
      val referrer = event.intent.getStringExtra("referrer")
      if (referrer != null) {
        this.putCustomAttribute("referrer", referrer)
        fabricAnalytics.logCustom(this)
      }
    }
    // AppsFlyer's receiver is called directly with the application context, outside a real
    // broadcast delivery.
    SingleInstallBroadcastReceiver().onReceive(appContext, event.intent)
  }

  /**
   * Only these four notification types log an event; any other type logs nothing.
   */
  fun onEventMainThread(event: TypeHolder) {
    when (event.type) {
      NotificationType.LIKE -> trackEvent("notification_like_received")
      NotificationType.FOLLOW -> trackEvent("notification_follow_received")
      NotificationType.REPLY -> trackEvent("notification_reply_received")
      NotificationType.REVIEW -> trackEvent("notification_letter_received")
      else -> { }
    }
  }

  fun clearUserId() {
    setUserId(null)
  }

  /**
   * The same id, or null, goes to Crashlytics, Firebase and Repro; AppsFlyer is not given it.
   */
  private fun setUserId(id: String?) {
    com.crashlytics.android.Crashlytics.setUserIdentifier(id)
    firebaseAnalytics.setUserId(id)
    Repro.setUserID(id)
  }

  fun onEvent(event: UserHolder) { setUserProperties(event.user) }

  /**
   * A null user leaves every profile unchanged. The strings are computed once and sent to Firebase
   * and Repro. FiveAd gets sex, school and prefecture as "place" only when it is already
   * initialized; otherwise it is skipped.
   */
  private fun setUserProperties(user: User?) {
    if (user != null) {
      val sex = when (user.gender()) {
        Gender.MALE -> "male"
        Gender.FEMALE -> "female"
        Gender.NONE -> "none"
      }
      // Any school type not listed here maps to "none".
      val school = when (user.schoolType()) {
        SchoolType.JUNIOR_HIGH_SCHOOL -> "junior_high_school"
        SchoolType.HIGH_SCHOOL -> "high_school"
        SchoolType.COLLEGE -> "college"
        SchoolType.UNIVERSITY -> "university"
        SchoolType.JUNIOR_COLLEGE -> "junior_college"
        SchoolType.TECHNICAL_COLLEGE -> "technical_college"
        SchoolType.FAILED_ENTRANCE_EXAM -> "student_who_failed_entrance_exam"
        SchoolType.NEET -> "not_in_education"
        else -> "none"
      }
      // The format of last_opened is whatever toString gives for lastLoggedinAt.
      val lastOpened = user.lastLoggedinAt.toString()
      // This flag comes from app preferences, not from the user record.
      val allowPromote = toYesNo(prefs.wakeupNotificationEnabled)
      val prefecture = user.prefecture

      firebaseAnalytics.setUserProperty("sex", sex)
      firebaseAnalytics.setUserProperty("school", school)
      firebaseAnalytics.setUserProperty("last_opened", lastOpened)
      firebaseAnalytics.setUserProperty("is_allow_promote_noti", allowPromote)

      Repro.setStringUserProfile("sex", sex)
      Repro.setStringUserProfile("school", school)
      Repro.setStringUserProfile("last_opened", lastOpened)
      Repro.setStringUserProfile("is_allow_promote_noti", allowPromote)

      if (FiveAd.isInitialized()) {
        FiveAd.getSingleton().setMediaUserAttributes(listOf(
          FiveAd.MediaUserAttribute("sex", sex),
          FiveAd.MediaUserAttribute("school", school),
          FiveAd.MediaUserAttribute("place", prefecture)
        ))
      }
    }
  }

  fun onEvent(event: ChatRoomCreatedEvent) { trackEvent("chatroom_created") }
  fun onEvent(event: WordMeaning) { trackEvent("ban_word_detected", mapOf("word" to event.word)) }
  fun onEvent(event: ChatRoomOpenedEvent) { trackEvent("chatroom_opened") }
  fun onEvent(event: ChatImageSentEvent) { trackEvent("chat_image_sent") }
  /**
   * One post can log two events: the follow or unfollow event, plus the extra event when second is
   * true.
   */
  fun onEvent(event: Flags) {
    trackEvent(if (event.first) "user_followed" else "user_unfollowed")
    if (event.second) {
      trackEvent("user_multiple_followed_after_called")
    }
  }
  fun onEvent(event: UserBlockedEvent) { trackEvent("user_blocked") }
  fun onEvent(event: GroupCreatedEvent) { trackEvent("group_created") }
  fun onEvent(event: GroupJoinedEvent) { trackEvent("group_joined") }
  /**
   * Value 333 logs reported_group. Any value other than 222, 333 or 444, zero included, logs
   * reported_user.
   */
  fun onEvent(event: IntValue) { trackEvent(when (event.value) {
    222 -> "reported_chatroom"
    333 -> "reported_group"
    444 -> "reported_post"
    else -> "reported_user"
  }) }
  fun onEvent(event: ServerErrorInfo) {
    // Only internal server errors are logged. request_params is added only when description is
    // non-null, so the map holds two or three entries.
    if (event.serverError == ServerError.InternalServerError) {
      val params = hashMapOf("url_path" to event.path, "request_method" to event.method)
      event.description?.let { params["request_params"] = it }
      trackEvent("server_error_500_received", params)
    }
  }

  /**
   * With a null map, Answers and Firebase get no attributes, while AppsFlyer and Repro receive
   * null. Null values inside the map are passed through unchanged.
   */
  fun trackEvent(name: String, params: Map<String, String?>? = null) {
    val fabric = CustomEvent(name)
    val firebase = Bundle()
    if (params != null) {
      params.keys.forEach {
        fabric.putCustomAttribute(it, params[it])
        firebase.putString(it, params[it])
      }
    }
    fabricAnalytics.logCustom(fabric)
    firebaseAnalytics.logEvent(name, firebase)
    analyticsTracker.trackEvent(appContext, name, params)
    Repro.track(name, params)
  }

  fun logException(throwable: Throwable) {
    com.crashlytics.android.Crashlytics.logException(throwable)
  }

  private fun onLogout(event: AccountManager.LogoutEvent) {
    clearUserId()
    // Every logout clears the id; only USER_DESTROY also logs account_deleted.
    if (event.reason == AccountManager.LogoutReason.USER_DESTROY) { trackEvent("account_deleted") }
  }

  private fun onLogin(event: AccountManager.LoginEvent) {
    // The id and properties are set before the login-type event, so that event is recorded under
    // the new user. Login types not listed log nothing further.
    setUserId(event.user?.id?.toString())
    setUserProperties(event.user)

    when (event.loginType) {
      AccountManager.LoginType.EMAIL -> trackEvent("account_email_login")
      AccountManager.LoginType.TWITTER -> trackEvent("account_twitter_login")
      AccountManager.LoginType.LINE -> trackEvent("account_line_login")
      AccountManager.LoginType.UUID -> trackEvent("account_uuid_login")
      else -> {}
    }
  }

  /**
   * Each post logs exactly one type event with is_group, and replies, font size and color can add
   * up to three more. For example, a group call post whose call is video logs
   * post_video_call_created with is_group=yes. Unknown types fall back to post_text_created.
   */
  fun trackPostCreated(post: Post) {
    val isGroup = toYesNo(post.groupId != null)
    trackEvent(when (post.postType) {
      "image" -> "post_image_created"
      "youtube" -> "post_youtube_created"
      "survey" -> "post_survey_created"
      "repost" -> "post_repost_created"
      "shareable_group" -> "post_group_share_created"
      "call" -> if (post.conferenceCall?.isVideo() == true) "post_video_call_created" else "post_voice_call_created"
      else -> "post_text_created"

    }, mapOf("is_group" to isGroup))

    if (post.inReplyTo != null) { trackEvent("post_replied", mapOf("is_group" to isGroup)) }
    if (post.fontSize > 0) { trackEvent("post_added_font", mapOf("font" to post.fontSize.toString())) }
    // A color of 1500 logs post_added_background_color, and 5 logs post_added_text_color; zero or
    // negative logs nothing.
    if (post.color > 0) {
      trackEvent(if (post.color > 1000) "post_added_background_color" else "post_added_text_color",
        mapOf("color" to post.color.toString()))
    }
  }

  fun trackPostLike(isGroup: Boolean, liked: Boolean) =
    trackEvent(if (liked) "post_liked" else "post_unliked", mapOf("is_group" to toYesNo(isGroup)))

  /**
   * Shared yes/no encoding for boolean attributes.
   */
  fun toYesNo(value: Boolean) = if (value) "yes" else "no"
}
