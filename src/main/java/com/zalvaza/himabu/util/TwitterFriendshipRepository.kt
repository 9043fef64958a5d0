/*
 * Wraps Twitter login and friendship calls, which report through callbacks, as Rx streams whose
 * downstream work runs on the io scheduler. loginTwitter yields the authorized session.
 * isFollowedBy and followUser each build an AdditionalTwitterApiClient from that session, enqueue
 * one request, and emit a single Boolean before completing, or pass the TwitterException on as an
 * error. No call is made until subscription, since each one happens inside create.
 */
package com.zalvaza.himabu.util

import android.app.Activity
import android.util.Log
import com.zalvaza.himabu.api.twitter.AdditionalTwitterApiClient
import com.zalvaza.himabu.api.twitter.CreateFriendShipsResponse
import com.zalvaza.himabu.api.twitter.GetFriendShipsResponse
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import app.qr.util.LogConfig

object TwitterFriendshipRepository {

  /**
   * observeOn only moves delivery of the result; authorize itself is called on whichever thread
   * subscribes.
   */
  fun loginTwitter(client: TwitterAuthClient, activity: Activity): Maybe<TwitterSession> {
    return Maybe.create<TwitterSession> { subscriber ->
      client.authorize(activity, object : Callback<TwitterSession>() {
        override fun success(result: Result<TwitterSession>) {
          subscriber.onSuccess(result.data)
          subscriber.onComplete()
        }

        override fun failure(exception: TwitterException) {
          subscriber.onError(exception)
        }
      })
    }.observeOn(Schedulers.io())
  }


  fun isFollowedBy(twitterSession: TwitterSession, targetScreenName: String): Observable<Boolean> = Observable.create<Boolean> { subscriber ->
    val client = AdditionalTwitterApiClient(twitterSession)
    // The lookup pairs the session's own user name with targetScreenName, and the result is read
    // from the target entry of the returned relationship.
    client.service.getFriendShips(twitterSession.userName, targetScreenName).enqueue(object : Callback<GetFriendShipsResponse>() {
      override fun success(result: Result<GetFriendShipsResponse>) {
        // debug log, only when the configured level allows it
        if (LogConfig.level >= 2) {
          Log.d(LogConfig.tag + "." + LogConfig.tagFor(this),
              Thread.currentThread().name + " " + result.toString())
        }
        // A missing relationship or target counts as false rather than as an error.
        val isFollowedBy = result.data.relationship?.target?.followed_by == true
        subscriber.onNext(isFollowedBy)
        subscriber.onComplete()
      }

      override fun failure(error: TwitterException) {
        subscriber.onError(error)
      }
    })
  }.observeOn(Schedulers.io())

  fun followUser(twitterSession: TwitterSession, screenName: String): Observable<Boolean> = Observable.create<Boolean> { subscriber ->
    AdditionalTwitterApiClient(twitterSession).service.follow(screenName).enqueue(object : Callback<CreateFriendShipsResponse>() {
      override fun success(result: Result<CreateFriendShipsResponse>) {
        // Emits the response's following flag as returned, rather than assuming the follow
        // succeeded.
        subscriber.onNext(result.data.following)
        subscriber.onComplete()
      }

      override fun failure(error: TwitterException) {
        subscriber.onError(error)
      }
    })
  }.observeOn(Schedulers.io())
}
