package com.zalvaza.himabu.ads

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.interactor.PaymentInteractor
import com.zalvaza.himabu.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.standalone.get

/** A5: a user who is not VIP gets ad slot rows in the home lists, which bind with no ad to fill them; a VIP user gets none. */
class AdsJobTest : AppTest() {

    /** The chat tab's rows once its four rooms are listed: the number of rows, and the bound ad slot rows. */
    private fun chatTabRows(vip: Boolean): Pair<Int, List<View>> {
        val (me, token) = server.createAccount("Pan", "device-ads")
        (1..4).forEach { server.createChatRoom(server.createAccount("Friend $it", "device-ads-$it").first.id, me.id) }
        get<AccountManager>().login(me.id, token)
        if (vip) get<PaymentInteractor>().sendPayment("subscribe", "ads-token", get<HimabuConfig>().vipSkuId, "signature", "order").blockingGet()
        val main = launch(MainActivity::class.java)
        assertEquals(!vip, get<AdManager>().isAdsEnabled)
        tap(views(main.window.decorView).filterIsInstance<TabLayout>().last().getTabAt(MainActivity.Tab.CHAT.ordinal)!!.view)
        val list = { views(main.findViewById(ViewIdResources.container)).filterIsInstance<RecyclerView>().filter { it.isShown }.maxByOrNull { it.adapter?.itemCount ?: 0 }!! }
        awaitUntil { (list().adapter?.itemCount ?: 0) >= 4 }
        val slots = { views(list()).filter { it.id == ViewIdResources.viewAdMobNativeAd } }
        if (vip) idleFor(1000) else awaitUntil { list().scrollToPosition(list().adapter!!.itemCount - 1); idleFor(40); slots().isNotEmpty() }
        return list().adapter!!.itemCount to slots()
    }

    @Test
    fun aUserWhoIsNotVipGetsAnAdSlotThatBindsUnfilled() {
        val (rows, slots) = chatTabRows(vip = false)
        assertEquals(5, rows)
        assertEquals(View.GONE, slots.single().visibility)
        assertFalse((slots.single().parent as View).findViewById<View>(ViewIdResources.buttonRemoveAd).isShown)
    }

    @Test
    fun aVipUserGetsNoAdSlotAndNoAdRequest() {
        val (rows, slots) = chatTabRows(vip = true)
        assertEquals(4, rows)
        assertTrue(slots.isEmpty())
    }
}
