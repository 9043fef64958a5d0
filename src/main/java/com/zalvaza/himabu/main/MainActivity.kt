package com.zalvaza.himabu.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.bralevio.himabuThai.R
import com.google.android.material.tabs.TabLayout
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.account.activity.LoginActivity
import com.zalvaza.himabu.account.fragment.TutorialFragment
import com.zalvaza.himabu.api.error.ErrorAction
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.chat.fragment.ChatRoomFragment
import com.zalvaza.himabu.group.activity.CreateGroupActivity
import com.zalvaza.himabu.group.fragment.GroupCategoryFragment
import com.zalvaza.himabu.notification.NotificationTabFragment
import com.zalvaza.himabu.post.fragment.TimelineTabFragment
import com.zalvaza.himabu.post.timeline.TimelineFragment
import com.zalvaza.himabu.profile.fragment.ProfileFragment
import com.zalvaza.himabu.setting.activity.SettingActivity
import com.zalvaza.himabu.util.addMenuItem
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.lazyNone
import jp.bralevio.android.utils.view.onThrottledClick

/**
 * The home screen: a bar of tabs over one fragment container. A device with no account is sent to
 * LoginActivity; a new account first goes through the tutorial pages; a deep link is resolved and
 * opened over the home screen.
 */
class MainActivity : BaseActivity() {

    /**
     * The home tabs, in the order of the tab bar. MY_PAGE shows the user's own profile, and
     * ID_CARD_CHECK opens the identity check instead of a fragment.
     */
    enum class Tab(@StringRes val titleRes: Int) {
        TIMELINE(R.string.main_tab_timeline),
        GROUP(R.string.main_tab_group),
        CHAT(R.string.main_tab_chat),
        NEWS(R.string.main_tab_news),
        MY_PAGE(R.string.main_tab_my_page),
        ID_CARD_CHECK(R.string.main_tab_id_card_check)
    }

    private val tutorialPages = listOf("type_welcome", "type_circle", "type_follow", "type_post")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (accountManager.currentUser == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        // The home screen is the root, so it has no up button.
        setUpToolbar(drawableResId = 0)
        val tabs = findViewById<TabLayout>(R.id.homeTabLayout)
        Tab.values().filter { it != Tab.ID_CARD_CHECK }.forEach {
            tabs.addTab(tabs.newTab().setText(it.titleRes).setTag(it), false)
        }
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.tag as Tab)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) = showTab(tab.tag as Tab)
        })
        findViewById<View>(R.id.buttonCreatePost).onThrottledClick { currentTimeline()?.onCreatePostClick() }
        findViewById<View>(R.id.buttonCreateCall).onThrottledClick { currentTimeline()?.onCreateCallClick() }
        if (savedInstanceState == null) {
            val index = intent.getIntExtra(EXTRA_TAB, 0).coerceIn(0, tabs.tabCount - 1)
            tabs.getTabAt(index)?.select()
            intent.data?.let { uri -> DeeplinkResolver(this).resolve(uri)?.let { startActivity(it) } }
        }
        // After a recreation the tutorial starts again from its first page, with its Next button.
        if (prefs.shouldShowTutorial) showTutorial(0)
    }

    /**
     * The home screen is reused (CLEAR_TOP, SINGLE_TOP) for notification intents and links: the tab
     * and the link of the new intent are applied.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val tabs = findViewById<TabLayout>(R.id.homeTabLayout) ?: return
        tabs.getTabAt(intent.getIntExtra(EXTRA_TAB, 0).coerceIn(0, tabs.tabCount - 1))?.select()
        intent.data?.let { uri -> DeeplinkResolver(this).resolve(uri)?.let { startActivity(it) } }
    }

    /**
     * The chat tab is marked while the server reports unread messages in rooms changed since the chat
     * tab last loaded its rooms.
     */
    override fun onResume() {
        super.onResume()
        if (accountManager.currentUser == null) return
        addDisposable(
            api.checkChatUnreadStatus(prefs.lastChatRoomsLoadedTimeSeconds)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ status ->
                    prefs.hasUnreadChats = status.hasUnread
                    findViewById<TabLayout>(R.id.homeTabLayout)?.getTabAt(Tab.CHAT.ordinal)
                        ?.run { if (status.hasUnread) setIcon(R.drawable.ic_badge) else setIcon(null) }
                }, {})
        )
    }

    /**
     * Search, a new group and the settings (account, log out, delete account...) are reached from
     * the home screen's menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.addMenuItem(getString(R.string.common_search), MenuItem.SHOW_AS_ACTION_IF_ROOM) { navigator.openSearch() }
        menu.addMenuItem(getString(R.string.group_create)) {
            startActivity(Intent(this, CreateGroupActivity::class.java))
        }
        menu.addMenuItem(getString(R.string.setting_title)) {
            startActivity(Intent(this, SettingActivity::class.java))
        }
        return true
    }

    private fun showTab(tab: Tab) {
        val fragment: Fragment = when (tab) {
            Tab.TIMELINE -> TimelineTabFragment()
            Tab.GROUP -> GroupCategoryFragment()
            Tab.CHAT -> ChatRoomFragment()
            Tab.NEWS -> NotificationTabFragment.newInstance()
            Tab.MY_PAGE -> ProfileFragment()
            Tab.ID_CARD_CHECK -> {
                navigator.openIdCardCheck()
                return
            }
        }
        supportFragmentManager.beginTransaction()
            .replace(ViewIdResources.container, fragment, tab.name)
            .commitNow()
        findViewById<View>(R.id.timelineActions).visibility = if (tab == Tab.TIMELINE) View.VISIBLE else View.GONE
    }

    /** The timeline page the timeline tab shows, which the new post and new call buttons act on. */
    private fun currentTimeline(): TimelineFragment? {
        val tabFragment = supportFragmentManager.findFragmentByTag(Tab.TIMELINE.name) as? TimelineTabFragment
        return tabFragment?.run { getFragmentAt(getCurrentPosition()) } as? TimelineFragment
    }

    private val tutorialNextButton by lazyNone {
        Button(this).apply {
            setText(R.string.common_next)
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.END
            )
        }
    }

    /**
     * Shows tutorial page [page] over the home screen. Its Next button follows the users picked on
     * the follow page, then goes on; after the last page the tutorial is not shown again.
     */
    private fun showTutorial(page: Int) {
        val container = findViewById<FrameLayout>(R.id.tutorialContainer)
        if (page >= tutorialPages.size) {
            prefs.shouldShowTutorial = false
            supportFragmentManager.findFragmentByTag(TUTORIAL_TAG)?.let {
                supportFragmentManager.beginTransaction().remove(it).commitNow()
            }
            container.removeView(tutorialNextButton)
            container.visibility = View.GONE
            return
        }
        val fragment = TutorialFragment.newInstance(tutorialPages[page])
        supportFragmentManager.beginTransaction()
            .replace(R.id.tutorialContainer, fragment, TUTORIAL_TAG)
            .commitNow()
        container.visibility = View.VISIBLE
        container.setBackgroundResource(R.color.bg)
        // Taps on the page must not reach the home screen underneath.
        container.isClickable = true
        if (tutorialNextButton.parent == null) container.addView(tutorialNextButton)
        tutorialNextButton.bringToFront()
        tutorialNextButton.onThrottledClick { followSelectedUsers(fragment) { showTutorial(page + 1) } }
    }

    /**
     * Only the follow page has a selection; on the other pages, or with nobody picked, [then] runs
     * at once. A failed follow shows the error and still goes on when it is closed.
     */
    private fun followSelectedUsers(fragment: TutorialFragment, then: () -> Unit) {
        val ids = fragment.getSelectedUsers().map { it.id }
        if (ids.isEmpty()) return then()
        progressDialogManager.showMessageRes(R.string.common_loading)
        addDisposable(
            api.followUsers(ids)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { progressDialogManager.dismissDialog() }
                .subscribe({ then() }, { showErrorDialog(it, ErrorAction.Follow, null, then) })
        )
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
