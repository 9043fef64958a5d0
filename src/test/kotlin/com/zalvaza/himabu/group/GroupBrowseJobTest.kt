/*
 * Drives the group tab against the stub server. Each test seeds users, groups, posts and a
 * category, signs in, and checks which groups each category tab and a user's profile list. A
 * second test checks that the search screen filters groups by keyword. openGroupTab switches the
 * main screen to the group tab and returns a lookup that finds the container again on each call,
 * so later checks see views rebuilt after page changes. pickCategory selects a category tab by its
 * label. The companion's @BeforeClass adds "Music" to the shared server before any test in the
 * class runs.
 */
package com.zalvaza.himabu.group

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.bralevio.himabuThai.R
import com.google.android.material.tabs.TabLayout
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.group.activity.GroupSearchActivity
import com.zalvaza.himabu.main.MainActivity
import com.zalvaza.himabu.profile.activity.ProfileActivity
import com.zalvaza.himabu.profile.fragment.ProfileFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import com.zalvaza.himabu.AppTest
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import stubserver.StubGroupCategory

/** H1 browse groups (categories, a category, mine, popular, a user's groups), H2 search groups. */
class GroupBrowseJobTest : GroupJobTest() {

    private fun openGroupTab(main: MainActivity): () -> View {
        // The last TabLayout in the main window is taken as the bottom navigation, and the tab is
        // chosen by the GROUP enum's ordinal, so the tab order must follow the enum order.
        tap(views(main.window.decorView).filterIsInstance<TabLayout>().last().getTabAt(MainActivity.Tab.GROUP.ordinal)!!.view)
        // Returns a lookup rather than the view; the !! fails the test if the container is
        // missing.
        return { main.findViewById<View>(ViewIdResources.container)!! }
    }

    private fun pickCategory(content: () -> View, name: String) {
        val tabs = content().findViewById<TabLayout>(ViewIdResources.tabLayoutCategory)
        // The category tabs fill in only after the categories load, so this waits for at least one
        // before searching them.
        awaitUntil { tabs.tabCount > 0 }
        // Each tab has a custom view; the tab holding a TextView whose text equals the label is
        // tapped, and first throws if none does.
        tap((0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { views(it.customView!!).any { v -> (v as? TextView)?.text == name } }.view)
        // 800 ms is 40 drawn frames of 20 ms, which lets the pager move to the chosen category's
        // page.
        drawFramesFor(content(), 800)
    }

    @Test
    fun groupTabListsCategoriesMinePopularAndAUsersGroups() {
        val music = server.content.groupCategories.single { it.name == "Music" }
        val owner = user("Owner")
        group(owner, "Guitar circle") { categoryId = music.id }
        val chess = group(owner, "Chess circle")
        // Chess circle gets three posts and the other groups none; the popular-week check below
        // expects it at the head of the list.
        repeat(3) { server.createPost(owner.id, "Move $it").groupId = chess.id }
        val main = signIn("Ploy")
        // Created after sign-in because me is the signed-in user; it is the only group expected
        // under the joined tab.
        group(me, "Ploy's circle")
        val content = openGroupTab(main)

        pickCategory(content, main.getString(R.string.group_category_joining))
        awaitText(content, "Ploy's circle")
        assertFalse(shownTexts(content()).contains("Chess circle"))
        pickCategory(content, "Music")
        awaitText(content, "Guitar circle")
        assertFalse(shownTexts(content()).contains("Chess circle"))
        pickCategory(content, main.getString(R.string.group_category_popular_week))
        awaitText(content, "Chess circle")
        val topics = server.content.groups.map { it.topic }
        // Other texts such as labels are skipped, so the first shown text that is a group topic
        // must be Chess circle.
        assertEquals("Chess circle", shownTexts(content()).first { it in topics })

        // The owner's profile is built directly; its groups tab should list both of Owner's groups
        // and not Ploy's.
        val profile = Robolectric.buildActivity(ProfileActivity::class.java,
            ProfileActivity.createIntent(RuntimeEnvironment.getApplication(), owner.id)).setup().get()
        val page = { profile.window.decorView }
        // exact = false matches the tab title as a prefix, so a title with more text after it
        // still matches.
        tapText(page(), profile.getString(ProfileFragment.Tab.GROUPS.titleRes), exact = false)
        shownView(page(), "Chess circle")
        shownView(page(), "Guitar circle")
        assertFalse(shownTexts(page()).contains("Ploy's circle"))
    }

    @Test
    fun searchBarFindsGroupsByKeyword() {
        val owner = user("Owner")
        group(owner, "Endgame studies") { description = "Openings and endgames" }
        group(owner, "Guitar circle")
        val main = signIn("Ploy")
        val content = openGroupTab(main)
        tap(content().findViewById(ViewIdResources.textSearch))
        val search = opened(GroupSearchActivity::class.java).get()
        // The search field is the action view of the toolbar menu item R.id.search.
        val searchView = views(search.window.decorView).filterIsInstance<Toolbar>().first().menu.findItem(R.id.search).actionView as SearchView
        // submit = true sends the query. The lower-case keyword is expected to find "Endgame
        // studies" and not the unrelated group.
        searchView.setQuery("endgame", true)
        val results = { search.findViewById<View>(R.id.container) }
        awaitText(results, "Endgame studies")
        assertFalse(shownTexts(results()).contains("Guitar circle"))
    }

    companion object {
        /** A server category, there before the app starts and caches the categories. */
        @BeforeClass
        @JvmStatic
        fun addCategory() {
            // newId gives the category a fresh id on the shared server.
            AppTest.sharedServer.content.groupCategories += StubGroupCategory(AppTest.sharedServer.content.newId(), "Music", null, null)
        }
    }
}
