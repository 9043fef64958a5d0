/*
 * Shows a user's profile header and a row of count tabs, and swaps the selected tab's list into a
 * child fragment below them. The shown user lives in ProfilePresenter: onCreate seeds it from the
 * args, and later setUser calls from the host or UserHolder events on the EventBus replace it,
 * each followed by bindUser. Views are built in code in onCreateView and dropped in onDestroyView,
 * so bindUser and showTab do nothing while no view exists, and onViewCreated binds whatever user
 * was set meanwhile. Taps on the icon and the action button go to the presenter, which answers
 * through the ProfileView methods at the end.
 */
package com.zalvaza.himabu.profile.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.himabuThai.R
import com.google.android.material.appbar.AppBarLayout
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.base.fragment.BaseFragment
import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog
import com.zalvaza.himabu.event.UserHolder
import com.zalvaza.himabu.follow.fragment.FollowFragment
import com.zalvaza.himabu.format.buildUserStatus
import com.zalvaza.himabu.format.toJson
import com.zalvaza.himabu.group.fragment.GroupFragment
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.post.timeline.TimelineFragment
import com.zalvaza.himabu.ui.viewholder.FollowButton
import com.zalvaza.himabu.profile.activity.ProfileDetailActivity
import com.zalvaza.himabu.review.ReviewFragment
import com.zalvaza.himabu.school.ProfilePresenter
import com.zalvaza.himabu.school.ProfileTabViewHolder
import com.zalvaza.himabu.school.ProfileView
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.util.JsonParser
import com.zalvaza.himabu.util.getArgs
import com.zalvaza.himabu.util.loadUserAvatar
import com.zalvaza.himabu.util.putArgs
import de.greenrobot.event.EventBus
import jp.bralevio.android.utils.view.BindingAdapter
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import kotlinx.android.parcel.Parcelize
import org.koin.android.ext.android.inject

/**
 * A user's profile page: icon, name, school status and biography over a row of tabs (posts,
 * reviews, groups, followings, followers), each tab showing its list below. Hosted by
 * ProfileActivity, which hands the loaded user in through [setUser], and by the my-page tab, which
 * creates it without args and shows the current user.
 */
class ProfileFragment : BaseFragment(), ProfileView {

    /**
     * Declaration order is the tab order: ordinals serve as adapter positions for highlighting and
     * in onTabClick, and the tab grid has one column per value.
     */
    enum class Tab(val titleRes: Int) {
        TIMELINE(R.string.main_tab_timeline),
        REVIEWS(R.string.profile_tab_reviews),
        GROUPS(R.string.main_tab_group),
        FOLLOWINGS(R.string.common_following_list),
        FOLLOWERS(R.string.common_follower_list)
    }

    /**
     * @param userJson the user to show; empty when the host supplies it later through setUser
     * @param showMenu whether other users get the block/report menu
     */
    @Parcelize
    class Args(
        val userJson: String,
        val showMenu: Boolean = false
    ) : Parcelable

    /**
     * Used only to build the status line in bindUser.
     */
    private val schoolSystem: SchoolTypeConfig by inject()

    /**
     * Holds the shown user and the isSelf flag that decides between edit and menu, hides the
     * follow button and enables unapproved review counts.
     */
    private val presenter by lazy { ProfilePresenter(this, account, prefs) }

    /**
     * Null when there are no arguments or they are empty, which onCreate reads as the my-page
     * case.
     */
    private val args: Args? by lazy { arguments?.takeIf { !it.isEmpty }?.getArgs<Args>() }

    /**
     * A plain field, so a newly created fragment starts on TIMELINE; bindUser reopens this tab on
     * every rebind.
     */
    private var selectedTab = Tab.TIMELINE

    /**
     * The highlight predicate reads selectedTab when a row binds, so onTabClick must notify the
     * adapter after changing it.
     */
    private val tabAdapter = BindingAdapter {
        ProfileTabViewHolder(::onTabClick) { position -> position == selectedTab.ordinal }
    }

    private var imageIcon: ImageView? = null
    private var textName: TextView? = null
    private var textStatus: TextView? = null
    private var textBiography: TextView? = null
    private var buttonAction: TextView? = null
    private var followFrame: FrameLayout? = null
    private var followButton: FollowButton? = null

    /**
     * With args, an empty userJson leaves the presenter without a user until the host calls
     * setUser; Args("") shows nothing until then.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val json = args?.userJson
        presenter.setUser(
            when {
                // Created without args: the my-page tab of the current user.
                args == null -> account.currentUser
                json.isNullOrEmpty() -> null
                else -> JsonParser.fromJson(json, User::class.java)
            }
        )
        EventBus.getDefault().register(this)
    }

    /**
     * Paired with the registration in onCreate, so events also arrive while the view is gone;
     * bindUser then only updates the presenter's user.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * The own profile follows edits made on other screens.
     */
    fun onEventMainThread(event: UserHolder) {
        // Events with no user, or on a fragment showing someone else, are ignored.
        if (presenter.isSelf && event.user != null) {
            setUser(event.user)
        }
    }

    /**
     * A CoordinatorLayout with an AppBarLayout that holds the header column and the tab grid, and
     * the tab content frame laid out below it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val padding = dpToPx(16f)
        // The header scrolls away with the tab's list (AppBarLayout's default); the tabs stay.
        val root = CoordinatorLayout(context)
        val bar = AppBarLayout(context)

        val header = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(padding, padding, padding, 0)
        }
        imageIcon = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            // Icon and action taps are handled by the presenter, which replies through the
            // ProfileView methods below.
            setOnThrottledClickListener { presenter.onIconClick() }
        }
        header.addView(imageIcon, LinearLayout.LayoutParams(dpToPx(80f), dpToPx(80f)))
        textName = TextView(context).apply {
            textSize = 18f
            gravity = Gravity.CENTER
        }
        header.addView(textName, wrap())
        textStatus = TextView(context).apply { gravity = Gravity.CENTER }
        header.addView(textStatus, wrap())
        textBiography = TextView(context).apply { gravity = Gravity.CENTER }
        header.addView(textBiography, wrap())
        buttonAction = TextView(context).apply {
            minHeight = dpToPx(40f)
            gravity = Gravity.CENTER
            setPadding(padding, 0, padding, 0)
            setOnThrottledClickListener { presenter.onActionClick() }
        }
        header.addView(buttonAction, wrap())
        // Follow, following or pending for other users, hidden on the own profile.
        followFrame = FrameLayout(context).apply {
            // The inner TextView gets ViewIdResources.textText before FollowButton wraps the
            // frame.
            addView(TextView(context).apply {
                id = ViewIdResources.textText
                gravity = Gravity.CENTER
            })
        }
        header.addView(followFrame, wrap())
        // followFrame was assigned just above, so the non-null assertion holds; onFollowClick is
        // the tap callback.
        followButton = FollowButton(followFrame!!, true, ::onFollowClick)
        bar.addView(header)

        val tabs = RecyclerView(context).apply {
            // One column per Tab, so all five tabs sit in a single row.
            layoutManager = GridLayoutManager(context, Tab.values().size)
            adapter = tabAdapter
        }
        // scrollFlags 0 replaces the default scroll flag, so the tab grid stays in place while the
        // list scrolls.
        bar.addView(tabs, AppBarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { scrollFlags = 0 })
        root.addView(bar, CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // R.id.container is where showTab puts the tab's fragment; ScrollingViewBehavior lays it
        // out under the bar and links its scrolling to the header.
        val tabContent = FrameLayout(context).apply { id = R.id.container }
        root.addView(tabContent, CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply { behavior = AppBarLayout.ScrollingViewBehavior() })
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Binds a user set before the view existed, since bindUser returned early then.
        bindUser()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // References go with the view; textName being null is what bindUser checks.
        imageIcon = null
        textName = null
        textStatus = null
        textBiography = null
        buttonAction = null
        followFrame = null
        followButton = null
    }

    /**
     * Can be called before the view exists: the presenter keeps the user and onViewCreated binds
     * it later.
     */
    fun setUser(user: User) {
        presenter.setUser(user)
        bindUser()
    }

    private fun bindUser() {
        // Stops without a user, or without a view, using textName as the sign that the view
        // exists.
        val user = presenter.getUser() ?: return
        val textName = textName ?: return
        imageIcon?.loadUserAvatar(user)
        textName.text = user.nickname
        textStatus?.text = buildUserStatus(
            resources, account.currentUser, schoolSystem, user.schoolType(), user.schoolGrade(), user.prefecture
        )
        textBiography?.text = user.biography
        textBiography?.visibility = if (user.biography.isNullOrEmpty()) View.GONE else View.VISIBLE
        buttonAction?.text = when {
            presenter.isSelf -> getString(R.string.profile_edit)
            else -> "…"
        }
        // Others get the menu only when the host asked for it; the own profile can always be edited.
        buttonAction?.visibility = if (presenter.isSelf || args?.showMenu == true) View.VISIBLE else View.GONE
        followFrame?.visibility = if (presenter.isSelf) View.GONE else View.VISIBLE
        if (!presenter.isSelf) {
            followButton?.setState(FollowButton.FollowState.fromUser(user))
        }
        // Counts are read from the user object on every bind, so each rebind shows the numbers it
        // holds at that moment.
        tabAdapter.setItems(Tab.values().map { ProfileTabViewHolder.ProfileTab(it.titleRes, countOf(it, user)) })
        // showTab skips the transaction when this tab's list for the same user id is already
        // present, so rebinding the same user keeps the list, while a different user id replaces
        // it.
        showTab(selectedTab, user)
    }

    private fun onFollowClick() {
        // Rebinds on success so the follow state and counts are read from the user again; the
        // error handler is empty, so failures change nothing here.
        val user = presenter.getUser() ?: return
        // FollowUseCase confirms an unfollow, updates the user and shows any error itself.
        addDisposable(
            profile.toggleFollow(requireContext(), user, withSound = true)
                .subscribe({ bindUser() }, {})
        )
    }

    private fun countOf(tab: Tab, user: User) = when (tab) {
        Tab.TIMELINE -> user.postsCount
        Tab.REVIEWS -> user.reviewsCount
        Tab.GROUPS -> user.groupsUsersCount
        Tab.FOLLOWINGS -> user.followingsCount
        Tab.FOLLOWERS -> user.followersCount
    }

    private fun onTabClick(position: Int) {
        // Ignores positions outside Tab, taps before a user is set and taps on the tab already
        // selected.
        val tab = Tab.values().getOrNull(position) ?: return
        val user = presenter.getUser() ?: return
        if (tab == selectedTab) return
        selectedTab = tab
        // Re-runs the highlight predicate for every tab, which removes the old tab's highlight.
        tabAdapter.notifyDataSetChanged()
        showTab(tab, user)
    }

    private fun showTab(tab: Tab, user: User) {
        if (view == null) return
        // The tag joins the tab name and the user id (FOLLOWERS:42 for user 42), so each tab of
        // each user has its own tag.
        val tag = tab.name + ":" + user.id
        // The tab's list is already showing for this user.
        if (childFragmentManager.findFragmentByTag(tag) != null) return
        // commitAllowingStateLoss lets this run after the state was saved, as on a rebind from an
        // event, instead of throwing IllegalStateException; such a change can be lost on restore.
        childFragmentManager.beginTransaction()
            .replace(R.id.container, createTabFragment(tab, user), tag)
            .commitAllowingStateLoss()
    }

    /**
     * The review and follow lists get the user as JSON in their args, while the timeline and
     * groups get the User object; only the own profile shows the unapproved review count.
     */
    private fun createTabFragment(tab: Tab, user: User): Fragment = when (tab) {
        // Mode 4 is a single user's timeline.
        Tab.TIMELINE -> TimelineFragment.newInstance(null, 4, user)
        Tab.REVIEWS -> ReviewFragment().putArgs(
            ReviewFragment.Args(
                ReviewFragment.ReviewType.ALL,
                user.toJson(), null,
                pagingEnabled = true,
                showUnapprovedCount = presenter.isSelf,
                showAds = false
            )
        )
        Tab.GROUPS -> GroupFragment.newInstance(mode = "mine", user = user)
        Tab.FOLLOWINGS -> FollowFragment().putArgs(FollowFragment.Args(isFollowing = true, userJson = user.toJson()))
        Tab.FOLLOWERS -> FollowFragment().putArgs(FollowFragment.Args(isFollowing = false, userJson = user.toJson()))
    }

    private fun wrap() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
    )

    // ProfileView
    // -----------------------------------------------------------------------------

    override fun showProfileIcon(icon: String, canEdit: Boolean) {
        // canEdit is not used: the icon always opens in the image viewer as a one-item list.
        navigator.openImageViewer(listOf(icon))
    }

    override fun showOptionsDialog(options: IntArray, onSelect: (Int) -> Unit) {
        // options are string resource ids; the tapped item's index goes to onSelect, and Cancel
        // calls nothing.
        AlertDialog.Builder(requireContext())
            .setItems(options.map { getString(it) }.toTypedArray()) { _, which -> onSelect(which) }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    override fun openEditProfile() {
        // Uses plain startActivity, so the edit screen's result is not read; the updated user
        // arrives through the UserHolder event instead.
        startActivity(Intent(requireContext(), ProfileDetailActivity::class.java))
    }

    /**
     * The icon is picked on the edit screen, which also uploads it.
     */
    override fun openPhotoPicker() {
        openEditProfile()
    }

    /**
     * Shown on the activity, which handles block and report (ProfileActivity).
     */
    override fun showUserMenu() {
        BottomSheetMenuDialog.showInActivity(
            requireActivity(),
            listOf(BottomSheetMenuDialog.ActionType.PROFILE_BLOCK, BottomSheetMenuDialog.ActionType.PROFILE_REPORT)
        )
    }
}
