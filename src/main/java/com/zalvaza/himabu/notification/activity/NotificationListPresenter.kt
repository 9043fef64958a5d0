/*
 * Drives the notification list screen: loads activity pages through the pager on an IO thread,
 * keeps only supported, valid items from visible users, and pushes the accumulated list to the
 * view with at most one header banner. Item clicks are routed by activity type to navigator
 * screens, the conversation screen, or a group lookup followed by a membership-dependent choice.
 * Twitter banner visibility is stored in AppPreferences. A first-page load may check follow status
 * once, and a banner tap may follow the account; both re-render from the cached activities. Every
 * subscription is handed to the view's disposable collection.
 */
package com.zalvaza.himabu.notification.activity

import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.group.activity.GroupActivity
import com.zalvaza.himabu.interactor.GroupInteractor
import com.zalvaza.himabu.model.Activity
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.navigation.Navigator
import com.zalvaza.himabu.items.ActionHeaderDelegate.ActionHeaderItem
import com.zalvaza.himabu.post.activity.ConversationActivity
import com.zalvaza.himabu.util.TwitterFriendshipRepository
import com.twitter.sdk.android.core.TwitterCore
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.RxAlertDialog
import app.qr.util.NotificationChecker

class NotificationListPresenter(
    private val view: ActivityView,
    private val navigator: Navigator,
    private val showTwitterBanner: Boolean,
    private val config: HimabuConfig,
    private val getUserActivitiesSource: ActivityPager,
    private val prefs: AppPreferences,
    private val account: AccountManager,
    private val groupInteractor: GroupInteractor
) : ActivityMarker {

    private val settingsBanner = ActionHeaderItem(
            iconRes = R.drawable.ic_notification,
            iconColor = R.color.ic_blue,
            title = R.string.notification_setting_title,
            description = R.string.notification_setting_alert_description,
            buttonText = R.string.notification_allow,
            onItemClick = navigator::openNotificationSettings)

    private val twitterBanner = ActionHeaderItem(
            iconRes = R.drawable.ic_twitter,
            iconColor = R.color.ic_blue,
            title = R.string.twitter_following_banner_title,
            description = R.string.twitter_following_banner_description,
            buttonText = R.string.twitter_following_banner_button,
            onItemClick = ::onTwitterBannerActionClick
        )

    /**
     * Filtered list across all loaded pages; replaced on the first page, appended to on later
     * ones, and reused whenever the banners change.
     */
    private var activities: List<Activity> = emptyList()

    /**
     * Yields zero or one banner. The settings banner wins only when showTwitterBanner is true and
     * notifications are off; otherwise the Twitter banner appears if the preference asks for it.
     * For example, showTwitterBanner false, notifications off and the preference true gives the
     * Twitter banner.
     */
    private fun buildBannerItems(): List<Any> {
        val isEnabled = NotificationChecker.areNotificationsEnabled(view.requireContext())
        return listOfNotNull(
            when {
                showTwitterBanner && !isEnabled -> settingsBanner
                else -> if (prefs.shouldShowTwitterFollowingBanner) twitterBanner else null
            }
        )
    }

    /**
     * Unrecognised types fall through to a no-op. The non-null assertions rely on
     * filterVisibleActivities having passed the item through isValidActivity and the non-null user
     * check.
     */
    override fun onActivityClick(item: Activity) {
        val context = view.requireContext()
        when (item.type) {
            "follow" -> navigator.openFollowList(false, false)
            "repost", "reply", "conference_call_invite" -> ConversationActivity.start(
                context = context,
                postId = item.fromPost!!.id,
                onlyRelated = item.type == "reply",
                onlyRepost = item.type == "repost"
            )
            "group_accepted", "group_invite", "group_promote", "group_created", "group_request", "group_ownership" -> {
                // The group is fetched again rather than read from the item, so the membership
                // decisions use the returned group; errors go to the view.
                groupInteractor.getGroup(item.group!!.id)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { handleGroupAction(item.type!!, it) },
                        { view.showError(it) }
                    )
                    .let(view::addDisposable)
            }
            "id_check_failed", "id_check_checking", "id_check_success" -> view.refresh()
            "profile_screenshot", "follow_accepted" -> navigator.openUserProfile(
                item.user!!
            )
            "review_pending" -> navigator.openReviews()
            "like" -> navigator.openPostLikes(item.toPost!!.id)
            "follow_request" -> navigator.openFollowRequests()
            "popular_post" -> navigator.openConversationList(listOfNotNull(item.fromPost?.id))
            "today_news" -> navigator.openConversationList(item.fromPostIds.orEmpty())
            else -> {}
        }
    }

    /**
     * Allow-list of the types the screen can show; any other type, including null, is dropped
     * before display.
     */
    private fun isSupportedActivity(activity: Activity): Boolean {
        return when (activity.type) {
            "id_check_failed", "follow", "repost", "group_accepted", "id_check_checking", "group_invite", "group_promote", "profile_screenshot", "review_pending", "like", "reply", "id_check_success", "follow_request", "conference_call_invite", "popular_post", "follow_accepted", "group_created", "group_request", "today_news", "group_ownership" -> true
            else -> false
        }
    }

    /**
     * Requires the payload that onActivityClick dereferences for each type; unlisted types need
     * nothing beyond the user check.
     */
    private fun isValidActivity(activity: Activity): Boolean {
        return when (activity.type) {
            "follow" -> activity.followers.orEmpty().isNotEmpty()
            "repost", "reply", "conference_call_invite" -> activity.fromPost != null
            "group_accepted", "group_invite", "group_promote", "group_created", "group_request", "group_ownership" -> activity.group != null
            "like" -> activity.toPost != null
            "today_news" -> activity.fromPostIds.orEmpty().isNotEmpty()
            else -> true
        }
    }

    /**
     * Promote and ownership open group info only for members, and a request opens the member list
     * only for the owner; otherwise the tap does nothing.
     */
    private fun handleGroupAction(actionType: String, group: Group) {
        val context = view.requireContext()
        when (actionType) {
            "group_promote", "group_ownership" -> if (group.isJoined) navigator.openGroupInfo(group.id)
            "group_request" -> if (group.owner == account.currentUser) {
                navigator.openGroupMembers(group, true)
            }
            else -> when {
                // Order matters: members go straight in, a user who cannot join sees the invite,
                // and only then does privacy choose between openGroup and the group screen.
                group.isJoined -> GroupActivity.start(context, group.id)
                group.canJoin(account.currentUser).not() -> view.showGroupInvite(group)
                group.isPrivate -> view.openGroup(group)
                else -> GroupActivity.start(context, group.id)
            }
        }
    }

    /**
     * Filters run in order for each item: supported type, then a non-null user who is not hidden,
     * then a valid payload.
     */
    private fun filterVisibleActivities(activities: List<Activity>): List<Activity> {
        return activities.asSequence()
            .filter(::isSupportedActivity)
            .filter { it.user != null && account.isUserHidden(it.user).not() }
            .filter(::isValidActivity)
            .toList()
    }

    /**
     * Only whether page is zero matters. The pager keeps its own cursor, so page 0 restarts it and
     * any other value continues from the last response.
     */
    override fun loadActivities(page: Int) {
        val firstPage = page == 0

        if (account.currentUser != null) {
            val pager = if (firstPage) getUserActivitiesSource.firstPage() else getUserActivitiesSource.nextPage()

            // Filtering runs on the IO thread; doOnTerminate calls view.invoke after either
            // success or error.
            pager
                .subscribeOn(Schedulers.io())
                .map { filterVisibleActivities(it.activities) }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate { view.invoke() }
                .subscribe({ data ->
                    activities = if (firstPage) data else activities + data
                    // For example, if the first page keeps 30 items and the next keeps 20, 50 are
                    // shown; the banners are recomputed on every render.
                    view.showActivities(buildBannerItems(), activities)
                }, view::showError)
                .let(view::addDisposable)
        }
        else {
            // Without a signed-in user nothing is fetched; the list is cleared and only banners
            // are shown.
            activities = emptyList()
            view.showActivities(buildBannerItems(), activities)
            view.invoke()
        }

        // Runs alongside the page load, only for the first page, and only until a successful check
        // clears the preference.
        if (firstPage && showTwitterBanner && prefs.shouldCheckTwitterFollowingStatus) {
            val session = TwitterCore.getInstance().sessionManager.activeSession
            if (session != null) {
                TwitterFriendshipRepository
                    .isFollowedBy(session, config.twitterOfficialAccount)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({ isFollowing ->
                        prefs.shouldCheckTwitterFollowingStatus = false
                        // A failed check is ignored and leaves the flag set, so the next
                        // first-page load tries again.
                        prefs.shouldShowTwitterFollowingBanner = !isFollowing
                        view.showActivities(buildBannerItems(), activities)
                    }, {})
                    .let(view::addDisposable)
            }
        }
    }

    /**
     * Does nothing when there is no active Twitter session.
     */
    private fun onTwitterBannerActionClick() {
        val session = TwitterCore.getInstance().sessionManager.activeSession
        if (session != null) {
            TwitterFriendshipRepository.followUser(session, config.twitterOfficialAccount)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                // After a successful follow, the banner is hidden only once the confirmation
                // dialog's Single succeeds.
                RxAlertDialog(
                    view.requireContext(),
                    0,
                    R.string.twitter_following_banner_success_alert,
                    R.string.common_got_it,
                    0
                ).toSingle()
                .subscribe({
                    prefs.shouldShowTwitterFollowingBanner = false
                    view.showActivities(buildBannerItems(), activities)
                }, {})
                    .let(view::addDisposable)
            }, {
                // On failure only an alert is shown; the preference is untouched, so the banner
                // stays.
                RxAlertDialog(
                        view.requireContext(),
                        0,
                        R.string.twitter_following_banner_failure_alert,
                        R.string.common_got_it,
                        0
                    ).toSingle()
                    .subscribe({
                    }, {})
                    .let(view::addDisposable)
            })
                .let(view::addDisposable)
        }
    }
}
