/*
 * Base activity that signs users in, or links their accounts, with Twitter or LINE through
 * AccountRepository, then reports success through overridable hooks. Twitter flows call the
 * repository directly with a shared TwitterAuthClient. LINE flows open the LINE login screen and
 * resume in onActivityResult, where the request code decides whether the returned access token
 * logs in or links an account. Each repository request shows a connecting dialog and dismisses it
 * when the request finishes, and most failures open an error dialog.
 */
package com.zalvaza.himabu.linesdk.switchmap

import android.util.Log
import app.imageloader.ignoreResult as dontDispose
import app.qr.util.LogConfig as Logg
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.Scope
import com.linecorp.linesdk.auth.LineAuthenticationParams
import com.linecorp.linesdk.auth.LineLoginApi
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.share.ShareController
import com.zalvaza.himabu.navigation.RequestCode
import com.twitter.sdk.android.core.identity.TwitterAuthClient
import com.twitter.sdk.android.core.TwitterAuthException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.koin.android.ext.android.inject

abstract class SnsLoginActivity : BaseActivity() {

    private val snsShare: ShareController by inject()

    private val userInteractor: AccountRepository by inject()

    /**
     * One client instance is shared by both Twitter flows and also receives activity results, so
     * it lives for the whole activity.
     */
    private val twitterAuthHandler = TwitterAuthClient()

    /**
     * Empty hooks that subclasses override to react once the matching request has finished
     * successfully.
     */
    open fun onTwitterLoggedIn() {}
    open fun onTwitterConnected() {}
    open fun onLineLoggedIn() {}
    open fun onLineConnected() {}

    fun twitterLogin() {
        progressDialogManager.showMessageRes(R.string.common_connecting)
        // A TwitterAuthException is swallowed without a dialog, and any other error is shown to
        // the user.
        userInteractor.loginWithTwitter(this, twitterAuthHandler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doFinally{ progressDialogManager.dismissDialog() }
                .subscribe(
                        { onTwitterLoggedIn() },
                        { e -> if (e !is TwitterAuthException) showErrorDialog(e) }
                )
                .dontDispose("don't dispose, because onTwitterLogin might not be called")
    }

    fun twitterConnect() {
        progressDialogManager.showMessageRes(R.string.common_connecting)
        userInteractor.connectTwitterAccount(this, twitterAuthHandler)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { progressDialogManager.dismissDialog() }
                .subscribe(
                        { onTwitterConnected() },
                        { e -> if (e !is TwitterAuthException) showErrorDialog(e) }
                )
                .dontDispose("don't dispose, because onTwitterConnect might not be called")
    }

    fun lineLogin() {
        // The request code passed here is what onActivityResult later uses to choose between
        // loginWithLine and connectLineAccount.
        launchLineAuth(RequestCode.LINE_LOGIN.code)
    }

    protected fun lineConnect() {
        launchLineAuth(RequestCode.LINE_CONNECT.code)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to the share controller and the Twitter client before any LINE
        // handling, so each component can act on the request codes it started.
        snsShare.onShareResult(requestCode, resultCode)
        twitterAuthHandler.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RequestCode.LINE_CONNECT.code || requestCode == RequestCode.LINE_LOGIN.code) {
            val result = LineLoginApi.getLoginResultFromIntent(data)
            when (result.responseCode) {
                LineApiResponseCode.SUCCESS -> {
                    // If there is no token string, the method returns quietly: no request starts
                    // and no dialog appears.
                    val token = result.lineCredential?.accessToken?.tokenString
                            ?: return

                    // Example: a LINE_CONNECT result gives login = false, so connectLineAccount
                    // runs and onLineConnected fires on success.
                    val login = requestCode == RequestCode.LINE_LOGIN.code
                    val request = when (login) {
                        true -> userInteractor.loginWithLine(token)
                        false -> userInteractor.connectLineAccount(token)
                    }
                    progressDialogManager.showMessageRes(R.string.common_connecting)
                    request
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally { progressDialogManager.dismissDialog() }
                            .subscribe(
                                    { when (login) { true -> onLineLoggedIn(); false -> onLineConnected() } },
                                    { showErrorDialog(it) }
                    )
                }
                else -> {
                    // A failed or cancelled LINE result is only logged, and only when the log
                    // level is at least 1; no error dialog is shown.
                    if (Logg.level >= 1) {
                        Log.e("${Logg.tag}.${Logg.tagFor(this)}", "${Thread.currentThread().name} Line login FAILED")
                    }
                }
            }
        }
    }

    /**
     * Asks only for the PROFILE scope, using the channel id from config; any exception while
     * building or starting the intent is dropped, so no result comes back.
     */
    private fun launchLineAuth(requestCode: Int) {
        try {
            val channelId = config.lineChannelId
            val authParams = LineAuthenticationParams.Builder()
                    .scopes(listOf(Scope.PROFILE))
                    .build()
            val intent = LineLoginApi.getLoginIntent(this, channelId, authParams)
            startActivityForResult(intent, requestCode)
        } catch (ex: Exception) {
            // the LINE login screen could not be opened; ignored
        }
    }

}
