/*
 * Covers user discovery against the stub server: the search screen opened from the home menu, its
 * name and place searches, the recommended tab's follow-all, the rankings tab, and the chat tab's
 * strip of users who posted hima. Server data is set up under its lock, the user logs in, and each
 * step taps views found by ViewIdResources ids and waits for names to show. VIP status is bought
 * through PaymentInteractor and reloaded with refreshUser, after which the place search opens its
 * list instead of the VIP alert.
 */
package com.zalvaza.himabu.search

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.himabuThai.R
import com.google.android.material.tabs.TabLayout
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.chat.activity.ChatActivity
import com.zalvaza.himabu.himachat.HimaUserActivity
import com.zalvaza.himabu.himachat.HimaUsersDialog
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.interactor.PaymentInteractor
import com.zalvaza.himabu.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/** D1 search users, D2 recommended users and follow all, D3 rankings (SearchActivity from the home menu), D4 hima now (chat tab). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DiscoveryJobTest : AppTest() {

    /**
     * Opens SearchActivity through the home screen's search menu item.
     */
    private fun openSearch(): SearchActivity {
        tapMenuItem(launch(MainActivity::class.java), R.string.common_search)
        return opened(SearchActivity::class.java).get()
    }

    /**
     * True once any view in the activity shows [text].
     */
    private fun Activity.shows(text: String) = shownTexts(window.decorView, text).isNotEmpty()

    /** The search dialog, opened from the screen's search button. */
    private fun openSearchDialog(search: SearchActivity): View {
        // Lets over a second pass on the main looper before the tap; the dialog is then found by
        // its fragment tag, and the cast fails if it did not open.
        idleFor(1100)
        tap(search.findViewById(ViewIdResources.textSearch))
        return (search.supportFragmentManager.findFragmentByTag("search_dialog") as DialogFragment).requireView()
    }

    /** Taps the search tab at [index]. */
    private fun tapTab(search: SearchActivity, index: Int) {
        tap(search.findViewById<TabLayout>(ViewIdResources.tabLayout).getTabAt(index)!!.view)
        // Draws frames for 800 ms after the tab tap, before the caller reads the tab's list.
        drawFrames(search.window.decorView, 800)
    }

    @Test
    fun aNameSearchFindsByNameAndAPlaceSearchIsForVipOnly() {
        val (me, token) = server.createAccount("Seeker", "device-search")
        val (boon, _) = server.createAccount("Boonsri", "device-search-1")
        val (north, _) = server.createAccount("Northerner", "device-search-2")
        // The two users get different prefectures so the place search can tell them apart.
        synchronized(server) { boon.prefecture = "กรุงเทพมหานคร"; north.prefecture = "เชียงราย" }
        get<AccountManager>().login(me.id, token)
        val search = openSearch()

        var dialog = openSearchDialog(search)
        // A nickname search for Boon must list Boonsri and not Northerner.
        dialog.findViewById<EditText>(ViewIdResources.editNickname).setText("Boon")
        tap(dialog.findViewById(ViewIdResources.textSearch))
        awaitUntil { search.shows("Boonsri") }
        assertTrue(!search.shows("Northerner"))

        dialog = openSearchDialog(search)
        // Without VIP, tapping the place field shows an alert with the VIP place search text
        // instead of a list.
        tap(dialog.findViewById(ViewIdResources.textPlace))
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(search.getString(R.string.vip_alert_place_search), alert.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        alert.dismiss()
        (search.supportFragmentManager.findFragmentByTag("search_dialog") as DialogFragment).dismiss()

        // Buys the VIP subscription at the stub server and reloads the user, so the app has VIP
        // status before the dialog opens again.
        get<PaymentInteractor>().sendPayment("subscribe", "search-token", get<HimabuConfig>().vipSkuId, "signature", "order").blockingGet()
        get<AccountRepository>().refreshUser().blockingGet()
        dialog = openSearchDialog(search)
        // Clears the nickname so the search filters by place alone.
        dialog.findViewById<EditText>(ViewIdResources.editNickname).setText("")
        tap(dialog.findViewById(ViewIdResources.textPlace))
        // The place popup's item whose title contains Northerner's prefecture is chosen by calling
        // its invoke method by reflection.
        val places = ShadowPopupMenu.getLatestPopupMenu().menu
        (0 until places.size()).map { places.getItem(it) }.first { it.title.toString().contains("เชียงราย") }
            .let { it.javaClass.getMethod("invoke").invoke(it) }
        tap(dialog.findViewById(ViewIdResources.textSearch))
        // Only Northerner, whose prefecture was chosen, may be listed.
        awaitUntil { search.shows("Northerner") && !search.shows("Boonsri") }
    }

    @Test
    fun recommendedUsersAreFollowedAllAtOnceAndRankingsCountFollowers() {
        val (me, token) = server.createAccount("Newbie", "device-recommend")
        val (star, _) = server.createAccount("Star", "device-recommend-1")
        val (quiet, _) = server.createAccount("Quiet", "device-recommend-2")
        // Quiet follows Star before the test user arrives.
        server.follow(quiet.id, star.id)
        get<AccountManager>().login(me.id, token)
        val search = openSearch()

        // Tab 1 holds the recommended users; follow all must add both of them to this user's
        // followings.
        tapTab(search, 1)
        awaitUntil { search.shows("Star") && search.shows("Quiet") }
        tap(search.findViewById(ViewIdResources.buttonFollowAll))
        awaitUntil { synchronized(server) { me.followings.containsAll(listOf(star.id, quiet.id)) } }

        // Tab 2 holds the rankings. After follow-all Star has two followers, Quiet and Newbie,
        // while Quiet has one, so Star comes first.
        tapTab(search, 2)
        awaitUntil { search.shows("Star") }
        // The ranking list is the first RecyclerView holding a ranking number view; its nickname
        // views are read in view order.
        val rookies = views(search.window.decorView).filterIsInstance<RecyclerView>()
            .first { list -> views(list).any { it.id == ViewIdResources.rankingNumber } }
        val ranks = views(rookies).filter { it.id == ViewIdResources.nickname }.map { (it as android.widget.TextView).text.toString() }
        // The first of the three test accounts in the list must be Star; other names are skipped.
        assertEquals("Star", ranks.first { it in listOf("Star", "Quiet", "Newbie") })
    }

    @Test
    fun himaNowIsPostedOnceIn30SecondsAndListsWhoIsFree() {
        val (me, token) = server.createAccount("Idle", "device-hima")
        val free = listOf("Free Fon", "Free Gade").map { server.createAccount(it, "device-hima-$it").first }
        // Both free users get a hima posted at the server's current time, so they appear in the
        // chat tab's strip.
        synchronized(server) { free.forEach { server.content.hima += stubserver.StubHima(server.content.newId(), it.id, server.now()) } }
        get<AccountManager>().login(me.id, token)
        val main = launch(MainActivity::class.java)
        // The last TabLayout in the main screen holds the main tabs; the chat tab is picked by the
        // Tab enum's ordinal.
        val tabs = views(main.window.decorView).filterIsInstance<TabLayout>().last()
        tap(tabs.getTabAt(MainActivity.Tab.CHAT.ordinal)!!.view)
        awaitUntil { main.shows("Free Gade") }

        val strip = main.findViewById<RecyclerView>(ViewIdResources.recyclerHorizontalItems)
        // The hima button is the strip's first child, fetched again at each call since the strip
        // can rebind its children.
        val himaButton = { strip.getChildAt(0) }
        tap(himaButton())
        awaitUntil { synchronized(server) { server.content.hima.any { it.userId == me.id } } }
        // A second tap after just over a second must not add another hima: this user's count stays
        // 1.
        idleFor(1100)
        tap(himaButton())
        idleFor(300)
        assertEquals(1, synchronized(server) { server.content.hima.count { it.userId == me.id } })

        // Scrolls the strip to [position], lets the looper run and returns that position's item
        // view; !! throws if it is still not bound.
        val item = { position: Int -> strip.scrollToPosition(position); idle(); strip.findViewHolderForAdapterPosition(position)!!.itemView }
        // The last cell opens HimaUserActivity, which must list both free users.
        tap(item(strip.adapter!!.itemCount - 1))
        val list = opened(HimaUserActivity::class.java).get()
        awaitUntil { list.shows("Free Fon") && list.shows("Free Gade") }

        // Another free user's cell (after the hima button and mine) opens the sheet on their page, whose chat button
        // opens a room with them.
        tap(item(2))
        // The sheet is a HimaUsersDialog held as a child fragment of one of the main screen's
        // fragments.
        val dialog = main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.first { it is HimaUsersDialog } as DialogFragment
        // Waits for a nickname starting with Free whose view has a visible rect on screen.
        awaitUntil { shownTexts(dialog.requireView(), "Free").any { it.id == R.id.textNickname && it.getGlobalVisibleRect(Rect()) } }
        // single requires exactly one visible action button, the chat button of the page in view.
        tap(views(dialog.requireView()).single { it.id == R.id.buttonAction && it.getGlobalVisibleRect(Rect()) })
        awaitUntil { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        // The chat screen's room_id extra, 0 if missing, names the room to check.
        val room = opened(ChatActivity::class.java).get().intent.getLongExtra("room_id", 0)
        // That room's members must be exactly this user and one of the free users.
        assertTrue(free.any { user -> server.content.chatRooms.single { it.id == room }.memberIds == setOf(me.id, user.id) })
    }
}
