/*
 * Runs the temporary-ban screen, which offers two ways to shorten the ban. Watching a reward ad
 * asks the server to reduce the penalty and then takes ten minutes off locally. Buying the in-app
 * product that matches the remaining time sends its purchase token to the server, and the ban is
 * cleared once the server accepts it. After either change, the dialog built by
 * TemporaryBanDialogBuilder starts polling again; it polls only while the activity is resumed. The
 * billing connection lasts from onCreate to onDestroy.
 */
package com.zalvaza.himabu.ban

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ads.AdManager
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.billing.BillingManager
import com.zalvaza.himabu.interactor.PaymentInteractor
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.model.realm.User
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.lazyNone
import app.qr.util.LogConfig
import org.koin.android.ext.android.inject

class TemporaryBannedActivity : BaseActivity() {
    private val ban: Ban by inject()
    private val adsManager: AdManager by inject()
    private val userInteractor: AccountRepository by inject()
    private val paymentInteractor: PaymentInteractor by inject()
    private val alertHolder by lazyNone { TemporaryBanDialogBuilder(this, config, ban, adsManager) }
    /**
     * onPurchased is the callback for each completed purchase.
     */
    private val billingHelper by lazyNone { BillingManager(this, ::onPurchased) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        // No Up button: like Back, it must not leave the ban screen.
        setUpToolbar(drawableResId = 0)
        // Reward completions are handled on the main thread; an error is dropped, which also ends
        // this subscription.
        addDisposable(adsManager.rewardEvents
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onRewardVideoCompleted() }, {}))
        billingHelper.startConnection()
    }

    override fun onDestroy() {
        super.onDestroy()
        billingHelper.endConnection()
    }

    override fun onPause() {
        super.onPause()
        alertHolder.stopPolling()
    }

    override fun onResume() {
        super.onResume()
        adsManager.loadRewardAd()
        alertHolder.startPolling()
    }

    override fun onBackPressed() {
    }

    private fun onPurchased(purchase: Purchase) {
        // The product ID is worked out again from the current ban. A purchase of the other tier,
        // such as the cheap one when more than three days remain, is ignored and not consumed
        // here.
        if (purchase.sku != ban.getProductId()) {
            // 対象外の商品の購入は無視する
            return
        }
        progressDialogManager.showMessageRes(R.string.common_loading)
        addDisposable(paymentInteractor.removePenalty(purchase.purchaseToken, purchase.sku)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doFinally {
                progressDialogManager.dismissDialog()
                billingHelper.consume(purchase)
            }
            .subscribe({
                analytics.trackEvent("kenta_penalty_purchase_succeeded")
                // The ban is cleared locally only after the server accepts the token; polling
                // again lets the dialog show the new state.
                ban.clearBan()
                alertHolder.startPolling()
            }, {
                analytics.trackEvent("kenta_penalty_purchase_failed")
                showPaymentError("(${it.message})")
            }))
    }

    private fun showPaymentError(message: String) {
        AlertDialog.Builder(this).apply {
            setMessage(getString(R.string.payment_verify_fail) + message)
            setPositiveButton(R.string.common_got_it, null)
        }.show()
    }

    private fun onRewardVideoCompleted() {
        if (LogConfig.level >= 2) {
            val tag = LogConfig.tag + "." + LogConfig.tagFor(this)
            Log.d(tag, Thread.currentThread().name + " Reward video completed")
        }
        val user: User? = account.currentUser
        // With no current user, no request is sent and the ban stays as it is.
        if (user != null) {
            addDisposable(userInteractor.reduceKentaPenalty(user.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    ban.reduceBan()
                    // The result can arrive after onPause. Polling restarts here only while
                    // resumed, because onResume starts it anyway.
                    if (isResumed) {
                        alertHolder.startPolling()
                    }
                }, { showErrorDialog(it) }))
        }
    }

    /**
     * Starts the purchase of the product for the remaining ban time. If the billing client is not
     * ready, only an error dialog is shown.
     */
    fun getIdCardCheckNavigator2() {
        if (billingHelper.isReady) {
            val productId = ban.getProductId()
            billingHelper.launchBillingFlow(this, productId, BillingClient.SkuType.INAPP)
        } else {
            AlertDialog.Builder(this).apply {
                setMessage(R.string.payment_setup_fail)
                setPositiveButton(R.string.common_got_it, null)
            }.show()
        }
    }
}
