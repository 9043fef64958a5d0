/*
 * Runs the VIP subscription screen: it shows the configured price and a two-column grid of feature
 * tiles, and lets the user buy the subscription through BillingManager. A completed purchase of
 * the VIP SKU comes back through onPurchased, which sends it to the server through
 * PaymentInteractor and then acknowledges it with BillingManager. The billing connection opens in
 * onCreate and ends in onDestroy. The purchase button is hidden for VIP users, and that check is
 * redone on each resume and after a successful payment.
 */
package com.zalvaza.himabu.vip

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ads.AdManager
import com.zalvaza.himabu.billing.BillingManager
import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog
import com.zalvaza.himabu.interactor.PaymentInteractor
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.util.addMenuItem
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.BindingAdapter
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.lazyNone
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import kotlinx.android.synthetic.main.activity_vip.*
import org.koin.android.ext.android.inject

class VipActivity : BaseActivity(), BottomSheetMenuDialog.OnActionSelectedListener {

    private val adsManager: AdManager by inject()
    private val paymentInteractor: PaymentInteractor by inject()
    /**
     * Created on first access with onPurchased as its callback, so purchases that BillingManager
     * reports through this callback land in onPurchased.
     */
    private val billingHelper: BillingManager by lazyNone {
        BillingManager(this, this::onPurchased)
    }

    /**
     * This is a getter, so each read builds a fresh list. The twelve entries fill the two-column
     * grid in order, giving six rows.
     */
    private val features: List<VipFeature>
        get() = listOf(
            VipFeature(R.drawable.img_vip_feature_remove_ads, R.string.vip_feature_remove_ads),
            VipFeature(R.drawable.img_vip_feature_remove_footprint, R.string.vip_feature_remove_footprint),
            VipFeature(R.drawable.img_vip_feature_search_place, R.string.vip_feature_search_place),
            VipFeature(R.drawable.img_vip_feature_create_circle, R.string.vip_feature_create_group),
            VipFeature(R.drawable.img_vip_feature_send_image, R.string.vip_feature_send_image),
            VipFeature(R.drawable.img_vip_feature_post_video_call, R.string.vip_feature_post_video_call),
            VipFeature(R.drawable.img_vip_feature_post_long_video, R.string.vip_feature_post_long_video),
            VipFeature(R.drawable.img_vip_feature_change_app_icon, R.string.vip_feature_change_app_icon),
            VipFeature(R.drawable.img_vip_feature_post_color_background, R.string.vip_feature_post_color_background),
            VipFeature(R.drawable.img_vip_feature_do_more_action, R.string.vip_feature_do_more_action),
            VipFeature(R.drawable.img_vip_feature_all_timeline, R.string.vip_feature_all_timeline),
            VipFeature(R.drawable.img_vip_feature_vip_badge, R.string.vip_feature_vip_badge)
        )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_vip)

        setUpToolbar(toolbar, tintColorResId = R.color.ic_1_on_dark)
        // A blank title keeps the toolbar free of text.
        title = ""

        // The price comes from config and is formatted into the vip_detail_price string.
        textDetailPrice.text = getString(R.string.vip_detail_price, config.vipPrice)
        setupFeatureList()

        // setOnThrottledClickListener and setOnClickAction are both import aliases of
        // onThrottledClick, so every click handler on this screen is throttled.
        purchaseButton.setOnThrottledClickListener { launchPurchase() }

        textQuit.setOnClickAction { navigator.openWeb(getString(R.string.url_subscription_off)) }
        textTerms.setOnClickAction(navigator::openTerms)
        textPrivacy.setOnClickAction(navigator::openPrivacyPolicy)
        textCtl.setOnClickAction { navigator.openWeb(getString(R.string.url_iap_info)) }

        // This call also creates the lazy billingHelper, so it exists before any
        // purchase tap and before onDestroy ends its connection; the subscription is queried once
        // the connection is set up.
        billingHelper.startConnection { billingHelper.hasSubscription(config.vipSkuId) }
    }

    private fun setupFeatureList() {
        recyclerFeatures.layoutManager = GridLayoutManager(this, 2)
        recyclerFeatures.setHasFixedSize(true)
        // BindingAdapter takes a factory for VipFeatureAdapter, which binds each VipFeature into a
        // grid tile.
        recyclerFeatures.adapter = BindingAdapter { VipFeatureAdapter() }.apply {
            setItems(features)
        }
    }

    private fun refreshPurchaseButton() {
        // Only vip == true hides the button; a null user or a null or false vip flag keeps it
        // visible.
        purchaseButton.visibility = if (account.currentUser?.vip == true) View.GONE else View.VISIBLE
    }

    /**
     * There are three outcomes. If billing is not ready, the setup-failure dialog shows. If it is
     * ready and the subscription is already held, the overlap dialog shows. Otherwise the
     * subscription purchase flow for the VIP SKU starts.
     */
    private fun launchPurchase() {
        if (billingHelper.isReady) {
            if (!billingHelper.hasSubscription(config.vipSkuId)) {
                billingHelper.launchBillingFlow(this, config.vipSkuId, BillingClient.SkuType.SUBS)
            } else {
                AlertDialog.Builder(this).apply {
                    setMessage(R.string.payment_alert_overlap)
                    setPositiveButton(R.string.common_got_it, null)
                    show()
                }
            }
        } else {
            AlertDialog.Builder(this).apply {
                setMessage(R.string.payment_setup_fail)
                setPositiveButton(R.string.common_got_it, null)
                show()
            }
        }
    }

    private fun showPaymentError(message: String) {
        // The message is appended directly after the verify-fail text with no separator, so
        // callers supply their own framing.
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.payment_verify_fail) + message)
            .setPositiveButton(R.string.common_got_it, null)
            .show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Adds one always-shown item whose tap opens a bottom sheet with two actions; the choice
        // comes back through onActionSelected.
        menu.addMenuItem(getString(R.string.setting_title), MenuItem.SHOW_AS_ACTION_ALWAYS) {
            BottomSheetMenuDialog.showInActivity(this, listOf(
                BottomSheetMenuDialog.ActionType.VIP_MANAGEMENT,
                BottomSheetMenuDialog.ActionType.VIP_STRUCTURE
            ))
        }.setIcon(getTintedDrawable(this, R.drawable.ic_more_vertical, colorResource = R.color.ic_1_on_dark))

        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the billing connection that onCreate started.
        billingHelper.endConnection()
    }

    override fun onResume() {
        super.onResume()
        // Rechecked on every resume so the button follows any VIP status change made while this
        // screen was not in front.
        refreshPurchaseButton()
    }

    override fun onActionSelected(actionType: BottomSheetMenuDialog.ActionType) {
        // Any other action type falls into the empty else branch and is ignored.
        when (actionType) {
            BottomSheetMenuDialog.ActionType.VIP_MANAGEMENT -> navigator.openPermissionSettings()
            BottomSheetMenuDialog.ActionType.VIP_STRUCTURE -> navigator.openWeb(getString(R.string.url_iap_structure))
            else -> {
            }
        }
    }

    private fun onPurchased(purchase: Purchase) {
        // Purchases of any other SKU are dropped here without being sent to the server or
        // acknowledged.
        if (purchase.sku != config.vipSkuId) return //check product id

        progressDialogManager.showMessageRes(R.string.common_loading)
        // The server call is subscribed on the io scheduler and its result is handled on the main
        // thread; the subscription is handed to addDisposable.
        addDisposable(paymentInteractor.sendPayment(
            "subscribe",
            purchase.purchaseToken,
            purchase.sku,
            purchase.signature,
            purchase.orderId
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doFinally {
                // doFinally runs after both success and error, so the loading dialog closes and
                // the purchase is acknowledged even when the server call fails.
                progressDialogManager.dismissDialog()
                billingHelper.acknowledgePurchase(purchase)
            }
            .subscribe({
                AlertDialog.Builder(this)
                    .setMessage(R.string.payment_success_message)
                    .setPositiveButton(R.string.common_ok, null)
                    .show()
                // After a successful send, the ads VIP status and the purchase button are both
                // refreshed.
                adsManager.refreshVipStatus()
                refreshPurchaseButton()
                analytics.trackEvent("vip_subscription_succeeded")
            }, {
                // The throwable's message is wrapped in parentheses, so timeout becomes (timeout);
                // a null message yields (null).
                showPaymentError("(" + it.message + ")")
                analytics.trackEvent("vip_subscription_failed")
            })
        )
    }

    companion object
}
