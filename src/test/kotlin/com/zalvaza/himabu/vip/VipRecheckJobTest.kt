package com.zalvaza.himabu.vip

import com.android.billingclient.api.BillingClient
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.interactor.PaymentInteractor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

/** K2: at start, a user whose VIP ran out asks Play again and, if Play still holds the subscription, the server. */
class VipRecheckJobTest : AppTest() {

    @After
    fun noPurchases() {
        BillingClient.testPurchases = emptyList()
    }

    /** A user who subscribed 40 days ago (a month's VIP, since run out); returns the subscription's end. */
    private fun userWithLapsedSubscription(email: String, token: String): Long {
        server.createAccount("Som", "device-recheck", email, "secret1")
        get<AccountRepository>().loginWithEmail(email, "secret1").blockingGet()
        val now = server.clock
        server.clock = { now() - TimeUnit.DAYS.toSeconds(40) }
        try {
            get<PaymentInteractor>().sendPayment("subscribe", token, get<HimabuConfig>().vipSkuId, "signature", "order").blockingGet()
        } finally {
            server.clock = now
        }
        get<AccountRepository>().refreshUser().blockingGet()
        assertFalse(get<AccountManager>().currentUser!!.vip)
        return get<AccountManager>().currentUser!!.vipUntil!!
    }

    /** The program starts again with the account stored: HimabuApplication.onCreate. */
    private fun restartApp() = RuntimeEnvironment.getApplication().onCreate()

    @Test
    fun playStillHoldingTheSubscriptionRenewsVipAtStart() {
        userWithLapsedSubscription("recheck1@example.com", "recheck-token-1")
        BillingClient.testPurchases = listOf(testPurchase(get<HimabuConfig>().vipSkuId, "recheck-token-1"))

        restartApp()

        awaitUntil { get<AccountManager>().currentUser!!.vip }
        assertTrue(get<AccountManager>().currentUser!!.vipUntil!! > server.now())
        assertTrue(get<AppPreferences>().lastVipSubscriptionCheckedTime > 0)
    }

    @Test
    fun unpaidChangesNothingAndIsNotAskedAgain() {
        val until = userWithLapsedSubscription("recheck2@example.com", "recheck-token-2")

        restartApp()

        val prefs = get<AppPreferences>()
        awaitUntil { prefs.lastVipSubscriptionCheckedTime > 0 }
        val user = get<AccountManager>().currentUser!!
        assertFalse(user.vip)
        assertEquals(until, server.users[user.id]!!.vipUntil)
        assertFalse(user.shouldCheckVipSubscription(prefs))
    }
}
