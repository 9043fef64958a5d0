package com.zalvaza.himabu.notification

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.tabs.TabLayout
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.interactor.PaymentInteractor
import com.zalvaza.himabu.main.MainActivity
import com.zalvaza.himabu.profile.activity.ProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubserver.recordFootprint

/** C9: my visitors and my visits on the news tab; deleting a visit is for VIP only; a VIP with invisible footprints leaves none. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FootprintJobTest : AppTest() {

    /** Selects the news tab's page [index]. */
    private fun showNewsPage(main: MainActivity, index: Int) {
        val content = main.findViewById<View>(ViewIdResources.container)
        tap(views(content).filterIsInstance<TabLayout>().first().getTabAt(index)!!.view)
        // 800 ms of frames lets the pager settle on the page.
        drawFrames(content, 800)
    }

    /** The footprint row (item_footprint) showing [name], once loaded. */
    private fun rowOf(main: MainActivity, name: String): View {
        awaitUntil { shownTexts(main.window.decorView, name).isNotEmpty() }
        var row: View = shownTexts(main.window.decorView, name).first()
        // Climbs parents from the name's text view until one contains the action button: that view
        // is the row.
        while (row.findViewById<View>(ViewIdResources.actionButton) == null) row = row.parent as View
        return row
    }

    @Test
    fun visitsAreListedAndDeletedOnlyByVipWhoseInvisibleVisitsLeaveNone() {
        val (me, token) = server.createAccount("Host", "device-footprint")
        val (visitor, _) = server.createAccount("Visitor Vee", "device-footprint-1")
        val (visited, _) = server.createAccount("Visited Wan", "device-footprint-2")
        val (hidden, _) = server.createAccount("Hidden Xa", "device-footprint-3")
        // A visit to me by the visitor, for the visitors page.
        synchronized(server) { server.recordFootprint(visitor, me) }
        get<AccountManager>().login(me.id, token)
        // Opening a profile as me records my visit to it, which the next line awaits on the
        // server.
        Robolectric.buildActivity(ProfileActivity::class.java, ProfileActivity.createIntent(RuntimeEnvironment.getApplication(), visited.id)).setup()
        awaitUntil { synchronized(server) { server.social.footprints.any { it.visitorId == me.id } } }

        val main = launch(MainActivity::class.java)
        tap(views(main.window.decorView).filterIsInstance<TabLayout>().last().getTabAt(MainActivity.Tab.NEWS.ordinal)!!.view)
        // Page 2 lists my visitors and page 3 my visits, as the row sought on each shows.
        showNewsPage(main, 2)
        rowOf(main, "Visitor Vee")
        showNewsPage(main, 3)
        tap(rowOf(main, "Visited Wan").findViewById(ViewIdResources.actionButton))
        // The non-VIP tap shows the SimpleAlertDialog, matched by class name, and the visit stays:
        // the count is still 1.
        assertEquals("SimpleAlertDialog", ShadowDialog.getLatestDialog()!!.javaClass.simpleName)
        assertEquals(1, synchronized(server) { server.social.footprints.count { it.visitorId == me.id } })

        // The payment makes the account VIP on the server, and the refresh brings that state into
        // the app.
        get<PaymentInteractor>().sendPayment("subscribe", "footprint-token", get<HimabuConfig>().vipSkuId, "signature", "order").blockingGet()
        get<AccountRepository>().refreshUser().blockingGet()
        ShadowDialog.getLatestDialog()!!.dismiss()
        // The old dialog is dismissed and time is advanced 1100 ms before the next tap.
        idleFor(1100)
        tap(rowOf(main, "Visited Wan").findViewById(ViewIdResources.actionButton))
        // As a VIP, the tap shows a confirmation alert whose positive button deletes the visit.
        click((ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
        awaitUntil { synchronized(server) { server.social.footprints.none { it.visitorId == me.id } } }

        // The setting is written straight into the server's per-user settings map, which is
        // created if missing.
        synchronized(server) { server.content.settings.getOrPut(me.id) { HashMap() }["vip_invisible_footprint"] = true }
        val hiddenProfile = Robolectric.buildActivity(ProfileActivity::class.java,
            ProfileActivity.createIntent(RuntimeEnvironment.getApplication(), hidden.id)).setup().get()
        // Waiting for the name ensures the profile has loaded before the check that it left no
        // footprint on hidden.
        awaitUntil { shownTexts(hiddenProfile.window.decorView, "Hidden Xa").isNotEmpty() }
        assertTrue(synchronized(server) { server.social.footprints.none { it.ownerId == hidden.id } })
    }
}
