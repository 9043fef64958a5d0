/*
 * Hosts three timeline tabs in a pager, each backed by a TimelineFragment built from the tab's
 * timeline type in tabs. The options menu always offers search, and it offers a reply-mode item
 * only when the selected tab is type 0, or type 2 for a VIP user. Choosing a mode in the dialog
 * writes a preference; a change reloads the type 0 and type 2 timelines and rebuilds the menu.
 * Each tab change also rebuilds the menu, so that item follows the current tab. Both view creation
 * and every login event move users who follow at most 10 accounts to tab position 1.
 */
package com.zalvaza.himabu.post.fragment

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.base.fragment.BaseTabFragment
import com.zalvaza.himabu.feed.adapter.CachedFragmentPagerAdapter
import com.zalvaza.himabu.post.timeline.TimelineFragment
import com.zalvaza.himabu.util.FeatureGate
import com.zalvaza.himabu.util.SingleChoiceDialog
import com.zalvaza.himabu.util.addMenuItem as addItem
import com.zalvaza.himabu.video.EditorState
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import jp.bralevio.android.utils.view.getTintedDrawable
import org.koin.android.ext.android.inject

class TimelineTabFragment
  : BaseTabFragment() {

  private val videoPlayback: EditorState by inject()
  private val featureMaintenanceManager: FeatureGate by inject()

  // Tab title to timeline type
  private val tabs = listOf(
          R.string.timeline_tab_following to 1,
          R.string.timeline_tab_same to 0,
          R.string.timeline_tab_all to 2
  )

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setHasOptionsMenu(true)

    // Errors from loginEvents are swallowed by IgnoreErrorConsumer instead of reaching RxJava's
    // global error handler; the subscription stops after an error.
    addDisposable(account.loginEvents
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ selectFollowingTabIfFew() }, IgnoreErrorConsumer))
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    super.onCreateOptionsMenu(menu, inflater)
    menu.addItem(getString(R.string.common_search), 2, navigator::openSearch)
        .setIcon(requireContext().getTintedDrawable(R.drawable.ic_user_search, R.color.ic_1))
    // Maps the pager position to its timeline type, so position 1 gives type 0, which shows the
    // item to everyone, and position 2 gives type 2, which shows it only to VIP users; an
    // out-of-range position gives null and no item.
    val selectedTabItem = tabs.getOrNull(getCurrentPosition())?.second
    val isVip = account.currentUser?.vip ?: false
    if (selectedTabItem == 0 || (selectedTabItem == 2 && isVip)) {
      menu.addItem(getString(R.string.common_no_reply_mode), 1, this::onNoReplyModeClick)
          .setIcon(requireContext().getTintedDrawable(currentReplyMode.iconRes, R.color.ic_1))
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    selectFollowingTabIfFew()
  }

  private fun onNoReplyModeClick() {
    // Clicks that arrive while the debouncer is throttled are dropped.
    if (debouncer.isThrottled()) return
    featureMaintenanceManager.runIfEnabled(requireContext(), FeatureGate.Feature.Post) {
      showReplyModeDialog()
    }
  }

  private fun showReplyModeDialog() {
    val replyModes = ReplyMode.values()
    // Captured before the dialog opens so applyReplyMode can compare the old mode with the chosen
    // one.
    val selectedReplyMode = currentReplyMode
    addDisposable(SingleChoiceDialog.showSingleChoiceDialog(requireContext(),
        R.string.common_no_reply_mode,
        replyModes.map { it.labelRes }
            .map { getString(it) },
        replyModes.indexOf(selectedReplyMode))
        .subscribe { selectedIndex ->
          val newReplyMode = replyModes[selectedIndex]
          applyReplyMode(selectedReplyMode, newReplyMode)
        })
  }

  private val currentReplyMode get() =
    if (prefs.noReplyTimelineSettingEnabled) {
      ReplyMode.WITHOUT_REPLY
    } else {
      ReplyMode.WITH_REPLY
    }

  private fun applyReplyMode(selectedReplyMode: ReplyMode, newReplyMode: ReplyMode) {
    // The preference is written even when the mode is unchanged; the reload and the menu rebuild
    // happen only on a real change.
    prefs.noReplyTimelineSettingEnabled = newReplyMode == ReplyMode.WITHOUT_REPLY
    if (selectedReplyMode != newReplyMode) {
      refreshTimelines()
      // Rebuilding the menu makes onCreateOptionsMenu read currentReplyMode again, so the icon
      // matches the new mode.
      activity?.invalidateOptionsMenu()
    }
  }

  override fun onTabChanged() {
    videoPlayback.notifyFocusChange()
    // The reply-mode item depends on the selected tab, so the menu is rebuilt on every switch.
    activity?.invalidateOptionsMenu()
  }

  override val adapter: CachedFragmentPagerAdapter by lazy { object : CachedFragmentPagerAdapter(childFragmentManager) {
    override fun getCount() = tabs.size

    override fun getItem(position: Int): Fragment {
      return TimelineFragment.newInstance(null, tabs[position].second)
    }

    override fun getPageTitle(position: Int) = getString(tabs[position].first)
  } }

  fun resetTimelines() {
    // Positions that have no fragment yet are skipped by mapNotNull.
    tabs.indices
        .mapNotNull { getFragmentAt(it) as? TimelineFragment }
        .forEach { it.refreshData(false) }
  }

  // Reloads the timelines that depend on the reply mode
  private fun refreshTimelines() {
    val pager = requireView().findViewById<ViewPager>(ViewIdResources.viewPager)
    val adapter = pager.adapter as? CachedFragmentPagerAdapter
    // Types 0 and 2 are the tabs that show the reply-mode item; indexOfFirst maps type 0 to
    // position 1 and type 2 to position 2.
    listOf(0, 2).forEach { timeline ->
      val fragmentPosition = tabs.indexOfFirst { it.second == timeline }
      (adapter?.getFragmentAt(fragmentPosition) as? TimelineFragment)
          ?.refreshData(false)
    }
  }

  private fun selectFollowingTabIfFew() {
    val currentUser = account.currentUser
    // With followingsCount 10 the tab switches; with 11 it does not.
    if (currentUser != null && currentUser.followingsCount <= 10) {
      // The tab indicator is moved to position 1, which in tabs is the type 0 tab, and selectTab
      // then switches the page.
      requireView().findViewById<TabLayout>(ViewIdResources.tabLayout).setScrollPosition(1, 0f, true)
      selectTab(1)
    }
  }

  private object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {}
  }

  // The declaration order sets the dialog's choices and their indices, so index 0 selects
  // WITH_REPLY.
  private enum class ReplyMode(
    @StringRes val labelRes: Int,
    @DrawableRes val iconRes: Int
  ) {
    WITH_REPLY(
        R.string.post_timeline_reply_mode,
        R.drawable.ic_sort_reply),
    WITHOUT_REPLY(
        R.string.post_timeline_no_reply_mode,
        R.drawable.ic_sort_noreply)
  }
}
