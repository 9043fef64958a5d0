/*
 * Shows a paged list of groups whose source depends on a mode taken from the fragment arguments:
 * all groups, one category, the signed-in user's groups, another user's groups, or any other mode
 * string passed to the popular-groups endpoint. newInstance packs the mode, category, user and
 * swipe setting into a Bundle, and onCreate unpacks them. loadPage picks the API call for the mode
 * and passes the results through filterVisibleGroups before they reach the adapter. The popup menu
 * stores the tapped group in selectedGroup so that onActionSelected can act on it later.
 */
package com.zalvaza.himabu.group.fragment

import android.content.Intent
import android.os.Bundle
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.base.fragment.BaseListFragment
import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog
import com.zalvaza.himabu.cache.RealmDataStore
import com.zalvaza.himabu.format.realmFromJson
import com.zalvaza.himabu.format.toJson
import com.zalvaza.himabu.group.activity.GroupActivity
import com.zalvaza.himabu.group.adapter.GroupAdapter
import com.zalvaza.himabu.group.dialog.GroupJoinRequestDialog
import com.zalvaza.himabu.interactor.GroupInteractor
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.model.realm.GroupCategory
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.report.ReportActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.lazyNone
import org.koin.android.ext.android.inject

open class GroupFragment : BaseListFragment(), BottomSheetMenuDialog.OnActionSelectedListener {

  private val config: HimabuConfig by inject()
  private val dataStore: RealmDataStore by inject()
  private val groupInteractor: GroupInteractor by inject()

  /**
   * Known values are "all", "category_group" and "mine"; any other value reaches the else branch
   * of loadPage and is sent to getPopularGroups unchanged.
   */
  private var mode: String = "all"
  private var user: User? = null
  private var category: GroupCategory? = null
  private var refreshEnabled: Boolean = false

  override val emptyTitle get() =
      getString(if (mode == "mine") R.string.group_my_empty_title else R.string.group_empty_title)

  override val emptyMessage get() = getString(
      if (mode == "mine") R.string.group_my_empty_description else R.string.group_empty_description
  )

  override val emptyIconRes get() = when (mode) {
    "mine" -> R.drawable.img_empty_group
    else -> R.drawable.img_empty_post
  }

  override val alwaysRefreshOnResume
    get() = refreshEnabled

  /**
   * Built on first access, so smallIcons reflects user only if onCreate has already set it by
   * then.
   */
  override val adapter: GroupAdapter by lazyNone {
    GroupAdapter(
        imageLoader = imageLoader,
        adItemLoader = adItemLoader,
        navigator = navigator,
        smallIcons = user != null,
        categories = dataStore.findAll(GroupCategory::class.java),
        onProfileClick = { this.onProfileClick(it) },
        onGroupClick = { this.onGroupClick(it) },
        onPopupClick = { this.onPopupClick(it) }
    )
  }

  /**
   * Written by onPopupClick and read by onActionSelected; it keeps the last group whose popup was
   * opened.
   */
  private var selectedGroup: Group? = null

  /**
   * Drops groups the account has hidden and groups with no owner. Gomimushi-owned groups are also
   * dropped, except in the signed-in user's own list.
   */
  fun filterVisibleGroups(groups: List<Group>) =
      groups.filter { !account.isGroupHidden(it) }
          .filter {
            // The signed-in user's own group list also shows groups of gomimushi owners
            val showGomimushi = mode == "mine" && user == null
            it.owner != null && (showGomimushi || !it.owner!!.isGomimushi(config.serverType))
          }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The order of the steps matters: mode is read first, then a category forces "category_group",
    // then a user forces "mine". If both a category and a user are passed, the mode ends as "mine"
    // with category still set.
    mode = arguments?.getString(EXTRA_MODE) ?: mode
    arguments?.getString(EXTRA_CATEGORY)?.let {
      category = GroupCategory().realmFromJson(it)
      mode = "category_group"
    }
    arguments?.getString(EXTRA_USER)?.let {
      user = User().realmFromJson(it)
      mode = "mine"
    }

    // A missing key defaults to swiping enabled; with no arguments at all, setSwipeEnabled is not
    // called.
    arguments?.let { setSwipeEnabled(it.getBoolean(EXTRA_REFRESH_ENABLE, true)) }
  }

  private fun onGroupClick(group: Group) {
    if (account.currentUser == null) {
      return
    }
    // A private group that the current user neither owns nor has joined opens a join-request
    // dialog instead, and pending-state changes from the dialog are pushed back into the adapter.
    if (group.isPrivate && group.owner?.id != account.currentUser?.id && !group.isJoined) {
      GroupJoinRequestDialog(
          activity = activity as BaseActivity,
          groupInteractor = groupInteractor,
          group = group,
          onPendingStateChanged = { adapter.updatePending(it) }
      ).show()
      return
    }
    GroupActivity.start(requireContext(), group.id)
  }

  private fun onPopupClick(group: Group) {
    if (account.currentUser == null) {
      return
    }
    selectedGroup = group
    val me = account.currentUser!!
    val mine = group.owner != null && group.owner == me
    var actions = emptyList<BottomSheetMenuDialog.ActionType>()
    // GROUP_INFO is offered for public groups and for joined private groups, and GROUP_REPORT only
    // for groups the user does not own. For example, the user's own private group that is not
    // marked joined gets an empty action list.
    if (!group.isPrivate || group.isPrivate && group.isJoined) {
      actions = actions + BottomSheetMenuDialog.ActionType.GROUP_INFO
    }
    BottomSheetMenuDialog.showInFragment(
        this,
        if (!mine) actions + BottomSheetMenuDialog.ActionType.GROUP_REPORT else actions
    )
  }

  private fun onProfileClick(group: Group) {
    navigator.openGroupMembers(group, false)
  }

  override fun loadPage(page: Int) {
    // When a signed-out user opens their own list, the list is cleared and loading ends without a
    // request.
    if (mode == "mine" && user == null && account.currentUser == null) {
      adapter.clear()
      adapter.notifyDataSetChanged()
      invoke()
      return
    }

    val observable = when (mode) {
      "all" -> api.getGroups(page, lastPageKey)
      "category_group" -> {
        if (category != null) {
          api.getGroupsInCategory(page, category!!.id, lastPageKey)
        } else {
          api.getGroups(page, lastPageKey)
        }
      }
      "mine" ->
        if (user == null) {
          api.getMyGroups(page, lastPageKey)
        } else {
          // Unlike the other calls, this one gets no lastPageKey.
          api.getUserGroups(page, user!!.id)
        }
      else -> {
        api.getPopularGroups(page, mode, lastPageKey)
      }
    }
    // doFinally runs invoke() after both success and error, so loading is ended either way.
    addDisposable(observable
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .doFinally { invoke() }
        .subscribe(
            { response ->
              val groups = response.groups
              if (page == 0) {
                // On the first page, the key becomes the updatedAt of the first group. It keeps
                // its old value if the page is empty or that field is null, and later pages send
                // this key.
                lastPageKey = groups?.firstOrNull()?.updatedAt ?: lastPageKey
                adapter.clear()
              }
              if (!groups.isNullOrEmpty()) {
                if (mode == "mine" && user == null) {
                  // The user's own groups are marked joined, so clicking a private one opens it
                  // directly and its popup offers GROUP_INFO.
                  groups.forEach { it.isJoined = true }
                }
                adapter.addItems(filterVisibleGroups(groups))
              }
              adapter.notifyDataSetChanged()
            },
            ::showError
        ))
  }

  override fun onActionSelected(actionType: BottomSheetMenuDialog.ActionType) {
    val group = selectedGroup ?: return
    when (actionType) {
      BottomSheetMenuDialog.ActionType.GROUP_INFO -> {
        navigator.openGroupInfo(group.id)
      }
      BottomSheetMenuDialog.ActionType.GROUP_REPORT -> {
        // A report needs the owner, so a group without one produces no action.
        val user = group.owner ?: return
        startActivity(Intent(context, ReportActivity::class.java).apply {
          putExtra("type", 333)
          putExtra("user", user.toJson())
          putExtra("group", group.toJson())
        })
      }
      else -> {
        // ignore
      }
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  companion object {
    private const val EXTRA_MODE: String = "mode"
    private const val EXTRA_REFRESH_ENABLE: String = "refresh_enable"

    private const val EXTRA_CATEGORY: String = "group_category"

    private const val EXTRA_USER: String = "user"

    /**
     * Null values are left out of the Bundle, so onCreate keeps the "all" default and keeps
     * category and user null.
     */
    fun newInstance(
        mode: String? = null,
        category: GroupCategory? = null,
        user: User? = null,
        refreshEnable: Boolean = true
    ) = GroupFragment().apply {
      arguments = Bundle().apply {
        if (mode != null) {
          putString(EXTRA_MODE, mode)
        }
        if (category != null) {
          putString(EXTRA_CATEGORY, category.toJson())
        }
        if (user != null) {
          putString(EXTRA_USER, user.toJson())
        }
        putBoolean(EXTRA_REFRESH_ENABLE, refreshEnable)
      }
    }
  }
}
