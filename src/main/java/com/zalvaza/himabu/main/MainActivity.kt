package com.zalvaza.himabu.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.bralevio.himabuThai.R
import com.google.android.material.tabs.TabLayout
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.account.activity.LoginActivity
import com.zalvaza.himabu.account.fragment.TutorialFragment
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.chat.fragment.ChatRoomFragment
import com.zalvaza.himabu.group.fragment.GroupCategoryFragment
import com.zalvaza.himabu.notification.NotificationTabFragment
import com.zalvaza.himabu.post.fragment.TimelineTabFragment
import com.zalvaza.himabu.profile.activity.ProfileActivity
import org.koin.android.ext.android.inject

/**
 * The home screen: a bar of tabs over one fragment container. A device with no account is sent to
 * LoginActivity; a new account first goes through the tutorial pages; a deep link is resolved and
 * opened over the home screen.
 */
class MainActivity : BaseActivity() {

    /**
     * The home tabs, in the order of the tab bar. MY_PAGE opens the user's own profile, and
     * ID_CARD_CHECK the identity check, instead of a fragment.
     */
    enum class Tab(@StringRes val titleRes: Int) {
        TIMELINE(R.string.main_tab_timeline),
        GROUP(R.string.main_tab_group),
        CHAT(R.string.main_tab_chat),
        NEWS(R.string.main_tab_news),
        MY_PAGE(R.string.main_tab_my_page),
        ID_CARD_CHECK(R.string.main_tab_id_card_check)
    }

    private val accountManager: AccountManager by inject()

    private val tutorialPages = listOf("type_welcome", "type_circle", "type_follow", "type_post")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (accountManager.currentUser == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        val tabs = findViewById<TabLayout>(ViewIdResources.tabLayout)
        Tab.values().filter { it != Tab.ID_CARD_CHECK }.forEach {
            tabs.addTab(tabs.newTab().setText(it.titleRes).setTag(it), false)
        }
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.tag as Tab)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) = showTab(tab.tag as Tab)
        })
        if (savedInstanceState == null) {
            val index = intent.getIntExtra(EXTRA_TAB, 0).coerceIn(0, tabs.tabCount - 1)
            tabs.getTabAt(index)?.select()
            if (prefs.shouldShowTutorial) showTutorial(0)
            intent.data?.let { uri -> DeeplinkResolver(this).resolve(uri)?.let { startActivity(it) } }
        }
    }

    private fun showTab(tab: Tab) {
        val fragment: Fragment = when (tab) {
            Tab.TIMELINE -> TimelineTabFragment()
            Tab.GROUP -> GroupCategoryFragment()
            Tab.CHAT -> ChatRoomFragment()
            Tab.NEWS -> NotificationTabFragment.newInstance()
            Tab.MY_PAGE, Tab.ID_CARD_CHECK -> {
                accountManager.currentUser?.let { startActivity(ProfileActivity.createIntent(this, it.id)) }
                return
            }
        }
        supportFragmentManager.beginTransaction()
            .replace(ViewIdResources.container, fragment, tab.name)
            .commitNow()
    }

    private fun showTutorial(page: Int) {
        if (page >= tutorialPages.size) {
            prefs.shouldShowTutorial = false
            supportFragmentManager.findFragmentByTag(TUTORIAL_TAG)?.let {
                supportFragmentManager.beginTransaction().remove(it).commitNow()
            }
            return
        }
        val fragment = TutorialFragment.newInstance(tutorialPages[page]).apply {
            onFinished = { showTutorial(page + 1) }
        }
        supportFragmentManager.beginTransaction()
            .replace(R.id.tutorialContainer, fragment, TUTORIAL_TAG)
            .commitNow()
    }

    /**
     * Builds the intents that open the home screen on a given tab.
     */
    class Launcher {
        operator fun invoke(context: Context) = startWithFlags(context)

        /**
         * [tab] is the tab index (0 = timeline, 1 = groups); [sub] a page inside it, -1 for none.
         */
        fun createIntent(context: Context, tab: Int, sub: Int): Intent =
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_TAB, tab)
                .putExtra(EXTRA_SUB_TAB, sub)

        fun createActivityIntent(context: Context, important: Boolean): Intent =
            createIntent(context, Tab.NEWS.ordinal, -1).putExtra(EXTRA_NOTIFICATION_TAB, if (important) 0 else 1)

        fun createFootprintIntent(context: Context): Intent =
            createIntent(context, Tab.NEWS.ordinal, -1).putExtra(EXTRA_NOTIFICATION_TAB, 2)
    }

    companion object {
        private const val EXTRA_TAB = "tab"
        private const val EXTRA_SUB_TAB = "sub_tab"
        /** Read by NotificationTabFragment from its activity's intent. */
        private const val EXTRA_NOTIFICATION_TAB = "notification_tab_index"
        private const val TUTORIAL_TAG = "tutorial"

        val launcher = Launcher()

        fun start(context: Context) {
            context.startActivity(Intent(context, MainActivity::class.java))
        }

        /**
         * Starts the home screen as the only screen of a new task, as after logging in.
         */
        fun startWithFlags(context: Context) {
            context.startActivity(
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
        }
    }
}
