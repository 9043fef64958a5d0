/*
 * Holds the signed-in account's local state and broadcasts session changes. login wipes stored
 * data and saves a new User with its token. logout returns a Completable that, once subscribed,
 * wipes the same data on the io scheduler and then publishes a LogoutEvent. login raises no
 * LoginEvent itself; callers publish one through emitLogin.
 */
package com.zalvaza.himabu.account

import com.google.firebase.iid.FirebaseInstanceId
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.cache.RealmStore
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.model.realm.ChatRoom
import com.zalvaza.himabu.model.realm.ChatRoomDraft
import com.zalvaza.himabu.model.realm.ConferenceInfo
import com.zalvaza.himabu.model.realm.Friend
import com.zalvaza.himabu.model.realm.Message
import com.zalvaza.himabu.model.realm.User
import com.twitter.sdk.android.core.TwitterCore
import app.qr.util.TimeUtils
import io.reactivex.Observable
import io.realm.RealmObject
import java.util.concurrent.TimeUnit

class AccountManager(
        private val config: HimabuConfig,
        private val prefs: AppPreferences,
        dataStore: RealmStore<in RealmObject>
) {

    private val dataStore: RealmStore<RealmObject> = dataStore as RealmStore<RealmObject>

    private val logoutEventsSubject: io.reactivex.subjects.PublishSubject<LogoutEvent> = io.reactivex.subjects.PublishSubject.create()
    private val loginEventsSubject: io.reactivex.subjects.PublishSubject<LoginEvent> = io.reactivex.subjects.PublishSubject.create()

    /**
     * hide() hands out read-only views, so only this class can push events; being PublishSubjects,
     * they give late subscribers no earlier events.
     */
    val logoutEvents: Observable<LogoutEvent> = logoutEventsSubject.hide()
    val loginEvents: Observable<LoginEvent> = loginEventsSubject.hide()

    val currentUser: User?
        get() = dataStore.create(User::class.java)

    enum class LogoutReason {
        USER_LOGOUT,
        USER_DESTROY,
        SERVER_TOKEN_INVALID
    }

    /**
     * Nothing runs until subscribed, and LogoutEvent is emitted only if every clearing step
     * completes, so an exception skips the event and reaches the subscriber as an error.
     */
    fun logout(reason: LogoutReason): io.reactivex.Completable {
        return io.reactivex.Completable.fromAction(
                io.reactivex.functions.Action {
                    clearLocalData()
                })
                .doOnComplete(io.reactivex.functions.Action { logoutEventsSubject.onNext(LogoutEvent(reason)) })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
    }

    /**
     * Deletes six Realm model types, resets preferences, deletes the Firebase instance ID and ends
     * the active Twitter session; both login and logout go through here, so no earlier account's
     * rows survive.
     */
    private fun clearLocalData() {
        dataStore.deleteAll(User::class.java)
        dataStore.deleteAll(Message::class.java)
        dataStore.deleteAll(ChatRoom::class.java)
        dataStore.deleteAll(ChatRoomDraft::class.java)
        dataStore.deleteAll(ConferenceInfo::class.java)
        dataStore.deleteAll(Friend::class.java)

        prefs.rewritePreferences()

        FirebaseInstanceId.getInstance().deleteInstanceId()

        val twitterCore = TwitterCore.getInstance()
        twitterCore.sessionManager.clearActiveSession()
    }

    fun isUserHidden(user: User): Boolean =
            prefs.localUserBlockList.contains(user.id)

    fun isGroupHidden(group: Group): Boolean =
            prefs.localGroupBlockList.contains(group.id)

    /**
     * Runs synchronously on the caller's thread; clearing first leaves the new User as the only
     * stored user.
     */
    fun login(userId: Long, accessToken: String) {
        clearLocalData()
        saveUser(userId, accessToken)
    }

    /**
     * With the ID card check on, this always reports expired. Otherwise SESSION_TIMEOUT is 2 days
     * (172,800,000 ms): a last update three days ago gives a sum one day in the past, so it
     * returns true.
     */
    fun isSessionExpired(): Boolean {
        if (config.isIdCardCheckEnabled) {
            return true
        }
        return prefs.lastSchoolInfoUpDateTime + SESSION_TIMEOUT < TimeUtils.currentMillis()
    }

    private fun saveUser(id: Long, accessToken: String) {
        val user = User()
        user.id = id
        user.accessToken = accessToken
        dataStore.save(user)
    }

    fun emitLogin(user: User?, type: LoginType?) {
        loginEventsSubject.onNext(LoginEvent(user, type))
    }

    class LogoutEvent(val reason: LogoutReason)

    class LoginEvent(val user: User?, val loginType: LoginType?)
    enum class LoginType {
        EMAIL,
        TWITTER,
        LINE,
        UUID
    }

    companion object {

        /**
         * セッションタイムアウト
         */
        val SESSION_TIMEOUT = TimeUnit.DAYS.toMillis(2)
    }

}
