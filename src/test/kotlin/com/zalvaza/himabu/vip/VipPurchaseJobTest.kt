package com.zalvaza.himabu.vip

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.BillingClient
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.setting.activity.AppIconSettingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.OffsetDateTime
import java.time.ZoneOffset

/** K1: buying the VIP subscription on the VIP screen, opened from a feature's VIP alert. */
class VipPurchaseJobTest : AppTest() {

    private var vipScreen: ActivityController<VipActivity>? = null

    @After
    fun closeVipScreen() {
        vipScreen?.destroy()
        BillingClient.testPurchases = emptyList()
    }

    /** A non-VIP user taps a VIP icon on the app icon screen; the VIP alert's button opens the VIP screen. */
    private fun openVipFromTheVipAlert(email: String): VipActivity {
        server.createAccount("Dao", "device-vip", email, "secret1")
        get<AccountRepository>().loginWithEmail(email, "secret1").blockingGet()
        val icons = launch(AppIconSettingActivity::class.java)
        val recycler = icons.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView)
        click(recycler.findViewHolderForAdapterPosition(1)!!.itemView.findViewById(R.id.buttonApply))
        click(ShadowDialog.getLatestDialog().findViewById(ViewIdResources.buttonAction1))
        val intent = shadowOf(icons).nextStartedActivity
        assertEquals(VipActivity::class.java.name, intent.component!!.className)
        vipScreen = Robolectric.buildActivity(VipActivity::class.java, intent).setup()
        idle()
        return vipScreen!!.get()
    }

    private fun serverUser() = server.users[get<AccountManager>().currentUser!!.id]!!

    @Test
    fun unpaidBuysNothingAndATestPurchaseMakesTheUserVipForAMonth() {
        val vip = openVipFromTheVipAlert("vip1@example.com")
        click(vip.findViewById(R.id.purchaseButton))
        assertFalse(serverUser().isVip(server.now()))

        BillingClient.testBuy(testPurchase(get<HimabuConfig>().vipSkuId, "vip-token-1"))

        awaitUntil { BillingClient.testPurchases.single().isAcknowledged }
        assertTrue(get<AccountManager>().currentUser!!.vip)
        val until = serverUser().vipUntil!!
        val aMonthOn = OffsetDateTime.now(ZoneOffset.UTC).plusMonths(1).toEpochSecond()
        assertTrue("vip until $until", Math.abs(until - aMonthOn) < 60)
        assertEquals(View.GONE, vip.findViewById<View>(R.id.purchaseButton).visibility)
        val success = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(vip.getString(R.string.payment_success_message), success.findViewById<TextView>(android.R.id.message)!!.text)
    }

    @Test
    fun aSecondSubscriptionIsRefusedAndOtherProductsAreIgnored() {
        BillingClient.testPurchases = listOf(testPurchase(get<HimabuConfig>().vipSkuId, "vip-token-owned"))
        val vip = openVipFromTheVipAlert("vip2@example.com")

        click(vip.findViewById(R.id.purchaseButton))
        val overlap = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(vip.getString(R.string.payment_alert_overlap), overlap.findViewById<TextView>(android.R.id.message)!!.text)

        BillingClient.testBuy(testPurchase(get<HimabuConfig>().iapProductIdRemovePenalty, "other-token"))
        idle()
        assertFalse(BillingClient.testPurchases.last().isAcknowledged)
        assertFalse(serverUser().isVip(server.now()))
    }
}
