/*
 * Wraps the account API, the local store and the identity-check client in Rx streams for sign-up,
 * login, profile edits, blocking, following, and phone and ID card checks. Most calls that change
 * the account end by chaining refreshUser, which loads the profile, saves it to the Realm store
 * through applyUserResponse, and may run the identity check. Each signed request here first
 * fetches the server time and then hashes it with the API key and Android ID, so getTimestamp runs
 * before the signed call. Login paths must set the current user on the account manager before
 * refreshUser, because refreshUser reads account.currentUser and throws if it is null. Check flags
 * are cached in preferences, written by the status calls and read back by checkAccessState.
 */
package com.zalvaza.himabu.interactor

import android.app.Activity
import android.util.Log
import app.idcard.check.IdCardCheckClient
import app.imageloader.text.EmojiDetector
import app.qr.util.LogConfig
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.DeviceInfo
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.account.AccountManager.LoginType
import com.zalvaza.himabu.account.AccountManager.LogoutReason
import com.zalvaza.himabu.analytic.AnalyticsManager
import com.zalvaza.himabu.api.HimabuApi
import com.zalvaza.himabu.api.SchoolTypeMapper
import com.zalvaza.himabu.api.custom.EmptyRequestBody
import com.zalvaza.himabu.api.request.LoginEmailUserRequest
import com.zalvaza.himabu.api.request.LoginSnsUserRequest
import com.zalvaza.himabu.api.response.CreateUserResponse
import com.zalvaza.himabu.api.response.GetBlockedUserIdsResponse
import com.zalvaza.himabu.api.response.GetRecommendedUserIdsResponse
import com.zalvaza.himabu.api.response.GetUserResponse
import com.zalvaza.himabu.api.response.GetUserTimestampResponse
import com.zalvaza.himabu.api.response.GetUsersResponse
import com.zalvaza.himabu.api.response.IdCardCheckRequestResponse
import com.zalvaza.himabu.api.response.PhoneNumberCheckRequestsResponse
import com.zalvaza.himabu.api.response.PhoneNumberCheckRequestsResponse.Status
import com.zalvaza.himabu.api.response.UserWrapper
import com.zalvaza.himabu.cache.RealmStore
import com.zalvaza.himabu.event.Flags
import com.zalvaza.himabu.event.UserBlockedEvent
import com.zalvaza.himabu.model.Gender
import com.zalvaza.himabu.model.SchoolGrade
import com.zalvaza.himabu.model.SchoolType
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.share.ShareContent
import com.zalvaza.himabu.share.SnsApp
import com.zalvaza.himabu.util.JsonParser
import com.zalvaza.himabu.util.TwitterFriendshipRepository
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient
import io.reactivex.Completable
import io.reactivex.CompletableTransformer
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.realm.RealmObject
import jp.bralevio.android.idcardcheck.api.response.UserIdentityResponse
import kotlin.math.abs
import okhttp3.RequestBody
import de.greenrobot.event.EventBus

/**
 * Holds no mutable state of its own: the current user lives in account, cached check flags and id
 * lists live in prefs, and saved user records go to dataStore.
 */
class AccountRepository(
        private val prefs: AppPreferences,
        private val dataStore: RealmStore<RealmObject>,
        private val device: DeviceInfo,
        private val account: AccountManager,
        private val api: HimabuApi,
        private val config: HimabuConfig,
        private val analytics: AnalyticsManager,
        private val userIdentityChecker: IdCardCheckClient,
        private val schoolTypeMapper: SchoolTypeMapper
) {

    /**
     * The destroy request is signed with the server's time, and logout with USER_DESTROY runs only
     * after that request completes, so a failed destroy leaves the session logged in.
     */
    fun destroyAccount(): Completable {
        return api.getTimestamp()
                .flatMapCompletable { response: GetUserTimestampResponse ->
                    val androidId = device.androidId
                    api.destroyUser(androidId, config.apiKey, response.time, computeSignature(androidId, response.time))
                }
                .andThen(account.logout(LogoutReason.USER_DESTROY))
    }

    fun createUser(
            nickname: String,
            profile: String?,
            schoolGradeId: Int,
            schoolTypeId: Int,
            prefId: String?,
            gender: Int,
            cover: RequestBody?,
            icon: RequestBody?
    ): Maybe<GetUserResponse> {
        // The Android ID is read once, before the timestamp arrives, and the same value is used in
        // both the signature and the request.
        val androidId = device.androidId
        return api.getTimestamp()
                .flatMap { response: GetUserTimestampResponse ->
                    val appVersion = config.appVersion
                    val time = response.time
                    // This sign-up signature hashes the API key, Android ID and time without the
                    // shared key that computeSignature adds; the user agent is an HMAC-SHA256 of
                    // the app version string under the HMAC key, trimmed.
                    val signature = EmojiDetector.hash(config.apiKey + androidId + time)
                    val userAgent = JsonParser.hmac(config.hmacKey, "himabu_android/$appVersion", "HmacSHA256").trim()
                    // The new account's id and token go to loginAndRefresh with a null login type;
                    // a null accessToken makes the !! throw, which fails the stream.
                    api.createUser(appVersion, time, config.apiKey, userAgent, signature, androidId, nickname, profile, schoolGradeId, schoolTypeId, prefId, gender, icon, cover)
                }
                .flatMapMaybe { response: CreateUserResponse ->
                    loginAndRefresh(response.id, response.accessToken!!, null)
                }
                .flatMap { userResponse: GetUserResponse ->
                    val result = Maybe.just(userResponse)
                    // An ID card check is requested right after sign-up only when the feature is
                    // on, the server has no birth date, no check is already marked required, and
                    // the gender is in the required list; gender is widened to Long to match that
                    // list, so gender 2 with the list [2] matches.
                    if (config.isIdCardCheckEnabled
                            && userResponse.birthDate == null
                            && !prefs.idCardCheckRequired
                            && prefs.idCardCheckRequiredGenders.contains(gender.toLong())
                    ) {
                        // Errors from the check request and from fetching its status are
                        // swallowed, so they never fail sign-up; the stored user response is
                        // emitted after the status Maybe yields a value.
                        api.requestIdCardCheck(true, "required_gender_matched")
                                .onErrorComplete()
                                .andThen(getIdCardCheckRequest().onErrorComplete())
                                .flatMap { result }
                    } else {
                        result
                    }
                }
                .doOnSuccess { analytics.trackEvent("account_sign_up") }
    }

    fun disconnectSnsAccount(provider: String): Maybe<GetUserResponse> {
        // Refreshing after the disconnect keeps the saved user's twitterId and lineConnected in
        // line with the server.
        return api.disconnectAccountWithSns(provider)
                .andThen(refreshUser())
    }

    fun connectTwitterAccount(activity: Activity, twitterAuthClient: TwitterAuthClient): Maybe<GetUserResponse> {
        // The Twitter session's token and secret are sent with the app's consumer key and secret
        // to link Twitter to the logged-in user; unlike loginWithTwitter, this request carries no
        // apiKey.
        return TwitterFriendshipRepository.loginTwitter(twitterAuthClient, activity)
                .flatMapCompletable { twitterSession: TwitterSession ->
                    val request = LoginSnsUserRequest(
                            provider = "twitter",
                            consumerKey = config.twitterConsumerKey,
                            consumerSecret = config.twitterConsumerSecret,
                            accessToken = twitterSession.authToken.token,
                            accessTokenSecret = twitterSession.authToken.secret
                    )
                    api.connectAccountWithSns(request)
                }
                .andThen(refreshUser())
    }

    fun connectLineAccount(accessToken: String): Maybe<GetUserResponse> {
        // LINE linking sends only the provider and the LINE access token.
        return api.connectAccountWithSns(LoginSnsUserRequest(
                provider = "line",
                accessToken = accessToken
        ))
                .andThen(refreshUser())
    }

    fun loginWithEmail(email: String, password: String): Maybe<GetUserResponse> {
        // The returned userId and token become the current session; a null token throws inside
        // flatMapMaybe and fails the login.
        return api.loginWithEmail(LoginEmailUserRequest(config.apiKey, email, password, device.androidId))
                .flatMapMaybe { response: CreateUserResponse ->
                    loginAndRefresh(response.userId, response.accessToken!!, LoginType.EMAIL)
                }
    }

    fun loginWithLine(accessToken: String): Maybe<GetUserResponse> {
        return api.loginWithSns(LoginSnsUserRequest(
                apiKey = config.apiKey,
                provider = "line",
                accessToken = accessToken
        ))
                .flatMapMaybe { response: CreateUserResponse ->
                    loginAndRefresh(response.userId, response.accessToken!!, LoginType.LINE)
                }
    }

    fun loginWithTwitter(activity: Activity, twitterAuthClient: TwitterAuthClient): Maybe<GetUserResponse> {
        return TwitterFriendshipRepository.loginTwitter(twitterAuthClient, activity)
                .flatMap { twitterSession: TwitterSession ->
                    val request = LoginSnsUserRequest(
                            config.apiKey,
                            "twitter",
                            config.twitterConsumerKey,
                            config.twitterConsumerSecret,
                            twitterSession.authToken.token,
                            twitterSession.authToken.secret
                    )
                    // The API Single is turned into a Maybe so it can be flat-mapped inside the
                    // Maybe-based Twitter login stream.
                    api.loginWithSns(request).toMaybe()
                }
                .flatMap { response: CreateUserResponse ->
                    loginAndRefresh(response.userId, response.accessToken!!, LoginType.TWITTER)
                }
    }

    /**
     * The analytics user id is cleared before switching accounts. account.login must run before
     * refreshUser, which reads account.currentUser. emitLogin fires only after the profile is
     * loaded and saved, and it passes the refreshed user and the login type.
     */
    private fun loginAndRefresh(userId: Long, accessToken: String, loginType: LoginType?): Maybe<GetUserResponse> {
        analytics.clearUserId()
        account.login(userId, accessToken)
        return refreshUser()
                .doOnSuccess { response -> account.emitLogin(response.user, loginType) }
    }

    /**
     * Reads account.currentUser with !!, so calling it while logged out throws. beforeCreation
     * selects getFreshUser instead of getUserProfile.
     */
    fun refreshUser(beforeCreation: Boolean = false, skipIdCardCheck: Boolean = false): Maybe<GetUserResponse> {
        val user = account.currentUser!!
        return (if (beforeCreation) {
            api.getFreshUser(user.id)
        } else {
            api.getUserProfile(user.id)
        }).toMaybe()
                .doOnSuccess { response: GetUserResponse ->
                    applyUserResponse(response)
                    // The identity check runs only while the server has no birth date.
                    // skipIdCardCheck lets buildIdentityCheck's own refreshUser call skip a second
                    // check, so the two methods do not keep calling each other.
                    if (config.isIdCardCheckEnabled && !skipIdCardCheck && response.birthDate == null) {
                        // blockingAwait holds the success callback until the check finishes, so
                        // subscribers see the response only afterwards. Check errors are logged
                        // and then swallowed, so they never fail the refresh.
                        buildIdentityCheck()
                                .onErrorComplete {
                                    analytics.logException(it)
                                    true
                                }
                                .blockingAwait()
                    }
                }
    }

    /**
     * Copies the account fields that the server returns beside the user object onto that user,
     * carries over the access token of the current user, and saves the result. When response.user
     * is null, nothing is saved.
     */
    private fun applyUserResponse(response: GetUserResponse) {
        response.user?.apply {
            accessToken = account.currentUser?.accessToken
            twitterId = response.twitterId
            lineConnected = response.lineConnected
            email = response.email
            pushNotification = response.pushNotification
            phoneOn = response.phoneOn
            vipUntil = response.vipUntil
            emailConfirmed = response.emailConfirmed
            qrCode = response.qrCode
            blockingLimit = response.blockingLimit
            uuid = response.uuid
            birthDate = response.birthDate
            dataStore.save(this)
        }
    }

    /**
     * Asks the identity client for its user record. If that record already has a birth date, the
     * auth code from auuidSource is sent so the server updates the ID card status, and the profile
     * is reloaded without another check. Otherwise only the server's check request is fetched into
     * preferences. Emitted values are discarded.
     */
    private fun buildIdentityCheck(): Completable {
        return userIdentityChecker.getOrCreateUser()
                .flatMapMaybe { response: UserIdentityResponse ->
                    if (response.data?.attributes?.birthDate != null) {
                        userIdentityChecker.auuidSource
                                .flatMapCompletable { authCode: String -> api.refreshIdCardCheckStatus(authCode) }
                                .andThen(refreshUser(skipIdCardCheck = true))
                    } else {
                        getIdCardCheckRequest()
                    }
                }
                .ignoreElement()
    }

    fun postSocialShare(snsName: String, groupId: Long?): Completable {
        // A non-null group id selects the group share endpoint; null falls back to the global one.
        return (groupId?.let { api.postGroupSocialShared(groupId, snsName) } ?: api.postSocialShared(snsName))
                .subscribeOn(Schedulers.io())
    }

    fun getSocialSharedUsers(sns: SnsApp, groupId: Long?): Maybe<List<UserWrapper>> {
        return (groupId?.let { api.getGroupSocialSharedUsers(groupId, sns.key, null, null) } ?: api.getSocialSharedUsers(sns.key, null, null))
                .map { response ->
                    response.socialSharedUsers.filter {
                        // Entries without a user are dropped, so callers get only wrappers that
                        // hold a user.
                        it.user != null
                    }
                }
                .subscribeOn(Schedulers.io())
                .toMaybe()
    }

    /**
     * Null filters are sent as null. Empty hometown and simpleProfile strings are also turned into
     * null: hometown "" becomes null, while nickname "" is sent as it is.
     */
    fun searchUsers(
            type: SchoolType? = null,
            grade: SchoolGrade? = null,
            id: String? = null,
            gender: Gender? = null,
            hometown: String? = null,
            nickname: String? = null,
            simpleProfile: String? = null,
            userId: Long? = null,
            roles: String? = null
    ): Maybe<GetUsersResponse> {
        return api.searchUsers(
                type?.let { schoolTypeMapper.mapToId(it) },
                grade?.value,
                hometown.takeIf { (it?.length ?: 0) > 0 },
                gender?.value,
                nickname,
                id,
                simpleProfile.takeIf { (it?.length ?: 0) > 0 },
                userId,
                roles
        ).toMaybe()
    }

    /**
     * Two users are close when their school levels differ by at most one. A high school user (2)
     * and a junior high user (3) are close; a university senior (0) and a high school user (2) are
     * not. Throws when no user is logged in.
     */
    fun isSchoolLevelClose(user: User): Boolean {
        val currentLevel = getSchoolLevel(checkNotNull(account.currentUser))
        val targetLevel = getSchoolLevel(user)

        return abs(targetLevel - currentLevel) <= 1
    }

    /**
     * Maps school type and grade to a level from 0 to 3, which is used only for the distance in
     * isSchoolLevelClose.
     */
    private fun getSchoolLevel(user: User): Int {
        // Any type not listed below falls to level 0.
        return when (user.schoolType()) {
            SchoolType.FAILED_ENTRANCE_EXAM,
            SchoolType.JUNIOR_COLLEGE,
            SchoolType.COLLEGE,
            SchoolType.UNIVERSITY -> {
                // Among these types, sixth graders, fifth graders, seniors and juniors are level
                // 0, and every other grade is level 1.
                when (user.schoolGrade()) {
                    SchoolGrade.SIXTH_GRADER,
                    SchoolGrade.FIFTH_GRADER,
                    SchoolGrade.SENIOR,
                    SchoolGrade.JUNIOR -> 0
                    else -> 1
                }
            }
            SchoolType.HIGH_SCHOOL -> 2
            SchoolType.JUNIOR_HIGH_SCHOOL -> 3
            // Technical college spans three levels: sixth graders are 0, fifth graders and seniors
            // are 1, and the remaining grades share level 2 with high school.
            SchoolType.TECHNICAL_COLLEGE -> {
                when (user.schoolGrade()) {
                    SchoolGrade.SIXTH_GRADER -> 0
                    SchoolGrade.FIFTH_GRADER,
                    SchoolGrade.SENIOR -> 1
                    else -> 2
                }
            }
            else -> 0
        }
    }


    fun createUserReview(targetId: Long, review: String): Completable {
        return api.getTimestamp()
                .flatMapCompletable { response: GetUserTimestampResponse ->
                    val androidId = device.androidId
                    // Signed through computeSignature with the server time, the same way as
                    // destroyAccount.
                    api.createUserReview(targetId, review, androidId, config.apiKey, response.time, computeSignature(androidId, response.time))
                }
    }

    fun blockUser(userId: Long): Completable {
        return api.blockUser(userId)
                .doOnComplete {
                    prefs.localUserBlockList.let {
                        prefs.localUserBlockList = it + userId
                    }
                    EventBus.getDefault().post(UserBlockedEvent())
                }
    }

    fun unblockUser(userId: Long): Completable {
        return api.unblockUser(userId)
                .doOnComplete {
                    prefs.localUserBlockList.let {
                        prefs.localUserBlockList = it - userId
                    }
                }
    }

    fun getBlockedUserIds(): Maybe<GetBlockedUserIdsResponse> {
        return api.getBlockedUserIds().toMaybe()
                .doOnSuccess {
                    // The server's ids replace the local block list as a whole, so entries that
                    // exist only locally are dropped.
                    prefs.localUserBlockList = it.blockIds.toList()
                }
    }

    fun getRecommendedUserIds(): Maybe<GetRecommendedUserIdsResponse> {
        return api.getRecommendedUserIds().toMaybe()
                .doOnSuccess {
                    // The server's recommended ids replace the stored list as a whole.
                    prefs.recommendedUserIdList = it.userId.toList()
                }
    }

    fun getSuggestedVipUsers(): Maybe<List<UserWrapper>> {
        // Asks for 25 VIP users in random order and wraps each one in a UserWrapper without a
        // group.
        return api.getSuggestedVipUsers(size = 25, isRandom = true).toMaybe()
                .subscribeOn(Schedulers.io())
                .map { response ->
                    response.users.map { user ->
                        UserWrapper(user = user)
                    }
                }
    }

    fun setFollowing(userId: Long, following: Boolean): Completable {
        // Picks follow or unfollow. After the server succeeds, the current user's followingsCount
        // moves by one, the user is saved, and a Flags event carrying the new state is posted.
        return (if (following) {
            api.followUser(userId)
        } else {
            api.unfollowUser(userId)
        })
                .doOnComplete {
                    // If no user is logged in, the !! throws inside the completion callback, and
                    // Rx delivers that as an error to the subscriber.
                    val user = account.currentUser!!
                    user.followingsCount += if (following) 1 else -1
                    dataStore.save(user)

                    EventBus.getDefault().post(Flags(following))
                }
    }

    fun setMutualChatEnable(enabled: Boolean): Maybe<GetUserResponse> {
        // Setting toggles send 1 or 0 under a setting key, then reload the profile so the saved
        // values match the server.
        return api.setNotificationEnable("mutual_chat", if (enabled) 1 else 0)
                .andThen(refreshUser())
    }

    fun setPhoneOn(enabled: Boolean): Maybe<GetUserResponse> {
        return api.setNotificationEnable("phone_setting", if (enabled) 1 else 0)
                .andThen(refreshUser())
    }

    fun setProfilePrivate(enabled: Boolean): Maybe<GetUserResponse> {
        return api.getTimestamp()
                .flatMapCompletable { response: GetUserTimestampResponse ->
                    val androidId = device.androidId
                    // The private-profile request needs the nickname; a null current user or
                    // nickname throws inside the stream.
                    val nickname = account.currentUser?.nickname!!
                    api.setPrivateEnable(nickname, enabled, androidId, config.apiKey, response.time, computeSignature(androidId, response.time))
                }
                .andThen(refreshUser())
    }

    fun reduceKentaPenalty(userId: Long): Completable {
        val androidId = device.androidId
        return api.getTimestamp()
                .flatMapCompletable { response: GetUserTimestampResponse ->
                    val appVersion = config.appVersion
                    val time = response.time
                    // Signed the same way as createUser: a hash without the shared key, plus an
                    // HMAC user agent.
                    val signature = EmojiDetector.hash(config.apiKey + androidId + time)
                    val userAgent = JsonParser.hmac(config.hmacKey, "himabu_android/$appVersion",
                            "HmacSHA256").trim()
                    api.reduceKentaPenalty(userId, appVersion, time, config.apiKey, userAgent, signature, androidId)
                }
    }

    fun setChatRequiredIdCheck(enabled: Boolean): Maybe<GetUserResponse> {
        return api.setNotificationEnable("chat_required_id_check", if (enabled) 1 else 0)
                .andThen(refreshUser())
    }

    fun updateUser(
            nickname: String,
            profile: String?,
            schoolGradeId: Int?,
            schoolTypeId: Int?,
            prefId: String?,
            gender: Int?,
            icon: RequestBody?,
            cover: RequestBody?,
            hometown: String?,
            requestCheck: Boolean
    ): Maybe<GetUserResponse> {
        // The current image paths are read before any request, to decide whether an empty body
        // means removal.
        val user = account.currentUser!!
        val (removeIcon, uploadIcon) = resolveImageUpload(user.profileIcon, icon)
        val (removeCover, uploadCover) = resolveImageUpload(user.coverImage, cover)
        // Steps run strictly in order: the signed update, avatar removal, cover removal, the
        // optional ID card check request, then the refresh. A failure at any step skips all later
        // ones.
        return api.getTimestamp()
                .flatMapCompletable { response: GetUserTimestampResponse ->
                    val androidId = device.androidId
                    api.updateUser(
                            nickname,
                            profile,
                            schoolGradeId,
                            schoolTypeId,
                            prefId,
                            gender,
                            uploadIcon,
                            uploadCover,
                            hometown,
                            androidId,
                            config.apiKey,
                            response.time,
                            computeSignature(androidId, response.time)
                    )
                }
                .run {
                    andThen(
                            if (removeIcon) api.removeUserAvatar()
                            else Completable.complete()
                    )
                }
                .run {
                    andThen(
                            if (removeCover) api.removeUserCover()
                            else Completable.complete()
                    )
                }
                .run {
                    andThen(
                            if (requestCheck) {
                                // requestCheck asks the server for an ID card check with the
                                // reason school_updated.
                                api.requestIdCardCheck(true, "school_updated")
                            } else {
                                Completable.complete()
                            }
                    )
                }
                .andThen(refreshUser())
    }

    // An empty body replacing an existing image means the image is removed instead of uploaded.
    private fun resolveImageUpload(current: String?, upload: RequestBody?): Pair<Boolean, RequestBody?> {
        // With the current icon "a.png" and an EmptyRequestBody, this gives (true, null): nothing
        // is uploaded and removeUserAvatar runs. With no current image, the empty body is passed
        // through unchanged.
        return if (!current.isNullOrEmpty() && upload is EmptyRequestBody) {
            Pair(true, null)
        } else {
            Pair(false, upload)
        }
    }

    fun restoreUser(userId: Long): Maybe<GetUserResponse> {
        return api.getTimestamp()
                .flatMap { response: GetUserTimestampResponse ->
                    val androidId = device.androidId
                    val time = response.time
                    // Restoring by user id is signed through computeSignature, and the returned
                    // token is then logged in with LoginType.UUID.
                    val signature = computeSignature(androidId, time)
                    api.restoreUser(userId, config.apiKey, androidId, time, signature)
                }
                .flatMapMaybe { response: CreateUserResponse ->
                    loginAndRefresh(response.userId, response.accessToken!!, LoginType.UUID)
                }
    }

    fun submitPhoneNumberCheck(phoneNumber: String): Completable {
        // Clearing both flags first means getPhoneNumberCheckStatus cannot return its cached
        // checked result until the server confirms again.
        prefs.phoneNumberCheckCompleted = false
        prefs.phoneNumberCheckRequired = false

        // Needs a uuid on the current user. The number is submitted to the identity service, the
        // profile is refreshed, and then disableIdentityCheck requests an SMS code. The submit
        // result and the refreshed response are discarded.
        return userIdentityChecker.submitPhoneNumber(phoneNumber, account.currentUser!!.uuid!!)
                .subscribeOn(Schedulers.io())
                .ignoreElement()
                .andThen(refreshUser())
                .ignoreElement()
                .andThen(disableIdentityCheck())
    }

    fun getPhoneNumberCheckStatus(): Single<PhoneNumberCheckResult> {
        if (!config.isPhoneNumberCheckEnabled) {
            // With the feature off, the Single fails with NotImplementedError instead of querying
            // the server.
            return Single.error(NotImplementedError())
        }

        val phoneNumber = account.currentUser?.mobileNumber ?: ""
        val lastResult = PhoneNumberCheckResult(
                phoneNumber = phoneNumber,
                isRequired = prefs.phoneNumberCheckRequired,
                isChecked = prefs.phoneNumberCheckCompleted
        )

        // A known number that is already checked is returned without a network call.
        if (lastResult.phoneNumber.isNotEmpty() && lastResult.isChecked) {
            return Single.just(lastResult)
        }

        return api.getPhoneNumberCheckRequests()
                .subscribeOn(Schedulers.io())
                .doOnError {
                    // Logs only at log level 1 or higher; the error still propagates to the
                    // subscriber.
                    if (LogConfig.level >= 1) {
                        Log.e(LogConfig.tag, "${Thread.currentThread().name} getPhoneNumberCheckStatus $it")
                    }
                }
                .flatMap { requestsResponse: PhoneNumberCheckRequestsResponse ->
                    val required = requestsResponse.required()
                    // SUCCESS is reported as checked. PENDING looks up the number held by the
                    // identity service. Every other status reports the required flag, unchecked.
                    when (requestsResponse.status()) {
                        Status.SUCCESS -> Single.just(
                                PhoneNumberCheckResult(
                                        phoneNumber = phoneNumber,
                                        isRequired = required,
                                        isChecked = true
                                )
                        )
                        Status.PENDING -> {
                            // In the PENDING case, the number comes from the identity service's
                            // record. If that record has one, the auth code is sent so the server
                            // refreshes its status. The result stays unchecked either way.
                            userIdentityChecker.getOrCreateUser()
                                    .flatMap { identityResponse: UserIdentityResponse ->
                                        val result = PhoneNumberCheckResult(
                                                phoneNumber = identityResponse.data?.attributes?.mobileNumber ?: "",
                                                isRequired = required,
                                                isChecked = false
                                        )
                                        if (result.phoneNumber.isNotEmpty()) {
                                            userIdentityChecker.auuidSource
                                                    .flatMapCompletable { authCode: String -> api.refreshPhoneNumberCheck(authCode) }
                                                    .andThen(Single.just(result))
                                        } else {
                                            Single.just(result)
                                        }
                                    }
                        }
                        else -> Single.just(
                                PhoneNumberCheckResult(
                                        phoneNumber = phoneNumber,
                                        isRequired = required,
                                        isChecked = false
                                )
                        )
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess {
                    // Runs on the main thread after observeOn. These cached flags feed both the
                    // early return above and checkAccessState.
                    prefs.phoneNumberCheckCompleted = it.isChecked
                    prefs.phoneNumberCheckRequired = it.isRequired
                }
    }

    fun enableIdentityCheck(): Completable {
        // Asks the identity service for a phone call code for the current user's uuid; a null user
        // or uuid throws.
        return userIdentityChecker.requestPhoneCallCode(account.currentUser!!.uuid!!)
                .subscribeOn(Schedulers.io())
    }

    fun disableIdentityCheck(): Completable {
        // Asks the identity service for an SMS code for the current user's uuid; a null user or
        // uuid throws.
        return userIdentityChecker.requestSmsCode(account.currentUser!!.uuid!!)
                .subscribeOn(Schedulers.io())
    }

    fun getIdCardCheckRequest(): Maybe<IdCardCheckRequestResponse> {
        return api.getIdCardCheckRequest().toMaybe()
                .doOnSuccess {
                    // A null status value is stored as an empty string. The required flag drives
                    // the birth-date branch of checkAccessState.
                    prefs.idCardCheckStatus = it.status().value ?: ""
                    prefs.idCardCheckRequired = it.required()
                }
    }

    fun verifyIdentityCode(code: String): Maybe<GetUserResponse> {
        // Verifies the entered code against the current uuid, then reloads the profile.
        return userIdentityChecker.verifyPhoneNumberCode(account.currentUser!!.uuid!!, code)
                .subscribeOn(Schedulers.io())
                .andThen(refreshUser())
    }

    fun saveAccountWithEmail(email: String, name: String?, password: String, authHash: String?): Maybe<GetUserResponse> {
        // The nickname is read before the request because updateUser needs it. A non-null name is
        // sent as updateUser's hometown argument; a null name only refreshes the profile.
        val nickname = account.currentUser!!.nickname!!
        return api.saveAccountWithEmail(email, password, authHash)
                .andThen(if (name == null) {
                    refreshUser()
                } else {
                    updateUser(
                            nickname = nickname,
                            profile = null,
                            schoolGradeId = null,
                            schoolTypeId = null,
                            prefId = null,
                            gender = null,
                            icon = null,
                            cover = null,
                            hometown = name,
                            requestCheck = false
                    )
                })
    }

    /**
     * For account-changing requests (review approval): once the request completes, the stored
     * profile is refreshed so the current user reflects the change.
     */
    fun applyAccount(): CompletableTransformer {
        // The profile reload starts only after the upstream completes, and reload errors fail the
        // composed stream.
        return CompletableTransformer { upstream ->
            upstream.andThen(refreshUser().ignoreElement())
        }
    }

    /**
     * Checks run in a fixed priority, and exactly one callback fires: first a missing birth date
     * when an ID check is required, then a required but unfinished phone check, then the
     * generation-gap rule. For example, with ID check off, the phone check done and both gap flags
     * on, a university senior (level 0) viewing a high school user (level 2) gets
     * onIdCardCheckRequired.
     */
    fun checkAccessState(user: User, callback: AccountCallback) {
        val currentUser = checkNotNull(account.currentUser)
        val isIdCheckEnable = config.isIdCardCheckEnabled
        if (isIdCheckEnable && prefs.idCardCheckRequired && currentUser.birthDate == null) {
            callback.onBirthDateRequired()
        } else if (config.isPhoneNumberCheckEnabled && prefs.phoneNumberCheckRequired && !prefs.phoneNumberCheckCompleted) {
            callback.onPhoneNumberCheckRequired()
        } else if (!config.isGenerationGapCheckEnabled || !prefs.isGenerationGroupCheckForReviewEnabled || isSchoolLevelClose(user)) {
            callback.onProceed()
        } else {
            callback.onIdCardCheckRequired()
        }
    }

    fun getUserQrCode(): Maybe<String> {
        val me = account.currentUser!!
        // THAI servers use the stored QR code and generate one only when it is null or empty;
        // other server types return the user's share URL.
        if (config.serverType == HimabuConfig.ServerType.THAI) {
            val code = me.qrCode ?: ""
            return if (code.isEmpty()) {
                api.generateUserQrCode().toMaybe()
                        .subscribeOn(Schedulers.io())
                        .doOnSuccess { response -> applyUserResponse(response) }
                        .map { it.qrCode ?: "" }
            } else {
                Maybe.just(code)
            }
        } else {
            return Maybe.just(ShareContent.UserShareContent(me).getUrl(config))
        }
    }

    /**
     * Concatenates the API key, Android ID, time and shared key in that order before hashing; the
     * time must be the same value that is sent with the request.
     */
    private fun computeSignature(androidId: String, time: Long): String {
        return EmojiDetector.hash(config.apiKey + androidId + time + config.sharedKey)
    }

    /**
     * Phone check state, either cached or fetched; phoneNumber is empty when no number is known.
     */
    class PhoneNumberCheckResult(
            val phoneNumber: String,
            val isRequired: Boolean,
            val isChecked: Boolean
    )

    /**
     * Implemented by callers of checkAccessState, which invokes exactly one of these per call.
     */
    interface AccountCallback {
        fun onPhoneNumberCheckRequired()
        fun onIdCardCheckRequired()
        fun onBirthDateRequired()
        fun onProceed()
    }
}
