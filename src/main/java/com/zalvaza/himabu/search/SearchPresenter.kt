/*
 * Loads recommended users into the view and follows a batch of them, then records in preferences
 * that the follow prompt was handled. loadRecommendedUsers caches the fetched list.
 * followSelectedUsers later filters that list, so a load must succeed before any follow request
 * can be sent. Both requests subscribe on the io scheduler and deliver on the main thread. Each
 * request hands its subscription to the view for disposal.
 */
package com.zalvaza.himabu.search

import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.api.HimabuApi
import com.zalvaza.himabu.model.realm.User
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SearchPresenter(
    private val view: SearchView2,
    private val prefs: AppPreferences,
    private val api: HimabuApi
) : SearchFeature {
    private var users = emptyList<User>()

    fun loadRecommendedUsers() {
        val disposable = api.getRecommendedUsers()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doFinally { view.showLoading() }
            .subscribe({ response ->
                users = response.users
                view.showUsers(response.users)
            }, {
                // 取得失敗は無視する
            })
        view.addDisposable(disposable)
    }

    private fun completeFollow() {
        view.onFollowCompleted()
        prefs.hasSeenFollowPrompt = true
    }

    fun hasSeenFollowPrompt(): Boolean = prefs.hasSeenFollowPrompt

    fun followSelectedUsers() {
        // フォロー済み・申請中を除いた先頭50人までをまとめてフォローする
        val targetIds = users.filterNot { user -> user.followPending || user.following }
            .take(50)
            .map { user -> user.id }
        // When the list is empty, or every user is already followed or pending, no request is made
        // and the flow still completes and sets the prompt flag.
        if (targetIds.isEmpty()) {
            completeFollow()
            return
        }

        val disposable = api.followUsers(targetIds)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ completeFollow() }, { error ->
                view.showErrorDialog(error)
            })
        view.addDisposable(disposable)
    }
}
