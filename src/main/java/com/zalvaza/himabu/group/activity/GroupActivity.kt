/*
 * Shows one group's page: a collapsing header with its name, counts and cover, a timeline fragment
 * of its posts, a join button, an owner-takeover button, a post button and an action sheet. The
 * group id comes from the launch intent. loadGroup fetches the group, stores it in the group
 * field, creates or updates the timeline fragment, and then binds the header views. Most actions
 * read that field first and do nothing while it is still null. Joining, taking over, editing,
 * sharing, reporting and leaving end either by reloading the group or timeline, or by closing the
 * page through onActivityResult.
 */
package com.zalvaza.himabu.group.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import androidx.core.view.isVisible
import app.imageloader.ignoreResult
import app.qr.util.LogConfig
import com.bralevio.himabuThai.R
import com.jakewharton.rxbinding3.material.offsetChanges
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.api.response.GetUsersResponse
import com.zalvaza.himabu.base.ErrorHandler
import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog
import com.zalvaza.himabu.common.dialog.SimpleAlertDialog
import com.zalvaza.himabu.event.GroupHolder
import com.zalvaza.himabu.event.GroupJoinedEvent
import com.zalvaza.himabu.follow.recommend.GroupRecommendedFollowDialog
import com.zalvaza.himabu.format.runIfJoined
import com.zalvaza.himabu.format.toJson
import com.zalvaza.himabu.interactor.GroupInteractor
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.navigation.RequestCode
import com.zalvaza.himabu.linesdk.switchmap.SnsLoginActivity
import com.zalvaza.himabu.post.PostManager
import com.zalvaza.himabu.post.create.CreatePostActivity
import com.zalvaza.himabu.post.timeline.TimelineFragment
import com.zalvaza.himabu.report.ReportActivity
import com.zalvaza.himabu.util.JsonParser
import com.zalvaza.himabu.util.LoadingTransformers
import de.greenrobot.event.EventBus
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.RxAlertDialog
import jp.bralevio.android.utils.view.color as getColorCompat
import jp.bralevio.android.utils.view.lazyNone
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import jp.bralevio.android.utils.view.onThrottledItemClick as setOnThrottledItemClick
import kotlinx.android.synthetic.main.activity_group.*
import org.koin.android.ext.android.inject

/**
 * A child activity for timeline fragment.
 */
class GroupActivity : SnsLoginActivity(), BottomSheetMenuDialog.OnActionSelectedListener {

    companion object {
        /**
         * Builds the launch intent. A groupId left at 0 makes onCreate finish at once, and
         * showShareDialog set to true makes the page offer, on open, to share a post into the
         * group.
         */
        fun createIntent(context: Context, groupId: Long, showShareDialog: Boolean = false): Intent {
            return Intent(context, GroupActivity::class.java)
                    .putExtra("group_id", groupId)
                    .putExtra("show_share_dialog", showShareDialog)
        }

        fun start(context: Context, groupId: Long, showShareDialog: Boolean = false) {
            context.startActivity(createIntent(
                    context = context,
                    groupId = groupId,
                    showShareDialog = showShareDialog
            ))
        }

    }

    /**
     * Read on first access. A missing extra gives 0, which onCreate treats as no group.
     */
    private val groupId: Long by lazyNone { intent.getLongExtra("group_id", 0L) }
    /**
     * Null until the first loadGroup succeeds. It is replaced by later loads and by matching
     * GroupHolder events.
     */
    private var group: Group? = null

    private val postManager: PostManager by inject()
    private val groupInteractor: GroupInteractor by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group)
        setUpToolbar(toolbar, tintColorResId = R.color.ic_1_on_dark)
        setTitle("")
        // Registration comes before the groupId check, so the early-finish path is still
        // unregistered in onDestroy.
        EventBus.getDefault().register(this)
        if (groupId == 0L) {
            finish()
            return
        }
        // The offset runs from 0 down to minus the scroll range, so the ratio runs from 0
        // (expanded) to 1 (collapsed). For example, with a range of 300 and an offset of -150 it
        // gives 0.5, so the toolbar title fades in as the big header texts fade out.
        appBarLayout.offsetChanges().map { it.toFloat() / -appBarLayout.totalScrollRange }
            .subscribe({
                toolbarTitle.alpha = it
                textGroupTitle.alpha = 1f - it
                textGroupInfo.alpha = 1f - it
            }, { }).ignoreResult()

        fab.setOnThrottledClickListener(this::onFabClick)
        buttonJoin.setOnThrottledClickListener { joinGroup() }
        buttonGroupTakeover.setOnThrottledClickListener {
            showTakeoverConfirm()
        }
        // Shown before the group has loaded. If the user taps share while group is still null,
        // sharePostToGroup does nothing.
        if (intent?.getBooleanExtra("show_share_dialog", false) == true) {
            SimpleAlertDialog(
                    context = this,
                    title = R.string.group_share_alert_title,
                    description = R.string.group_share_alert_description,
                    firstActionButtonText = R.string.group_share_alert_button,
                    secondActionButtonText = R.string.common_not_now, onFirstActionButtonClick = {
                sharePostToGroup()
                true
            }, imageResId = R.drawable.img_group_share_alert).show()
        }
        // Both stay hidden until bindGroupViews knows the membership, so neither button shows for
        // an unknown state.
        layoutButtonJoin.isVisible = false
        buttonGroupTakeover.isVisible = false
        loadGroup()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_group, menu)
        menu.findItem(R.id.action_more)
                .setOnThrottledItemClick { showGroupActionSheet() }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK, such as a cancelled screen, are ignored for every request
        // code.
        if (resultCode == Activity.RESULT_OK) {
            // A successful report, or a leave confirmed from the group info screen, closes this
            // page instead of refreshing it.
            if (requestCode == RequestCode.REPORT_GROUP.code || requestCode == RequestCode.GROUP_LEAVE.code) {
                finish()
            } else if (requestCode == RequestCode.GROUP_UPDATE.code) {
                loadGroup()
            } else if (requestCode == RequestCode.GROUP_SHARE.code && data?.hasExtra("request_post") == true) {
                // The composer returns the post as JSON. It is parsed back into a Post here and
                // sent through PostManager from this activity.
                val requestPostJson: String = data.extras.getString("request_post")
                val post = JsonParser.fromJson(requestPostJson, Post::class.java)
                postManager.sendPost(post)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Ignored until a group has loaded. After that, only an event for the same id replaces the
     * stored group and rebinds the header; the timeline fragment is not updated here.
     */
    fun onEventMainThread(event: GroupHolder) {
        val group = group ?: return
        if (group.id == event.group.id) {
            this.group = event.group
            bindGroupViews()
        }
    }

    /**
     * Joins, then fetches suggested members only when the preference asks for it; otherwise an
     * empty list flows on, so the success path runs the same way. The loading dialog covers the
     * whole chain.
     */
    fun joinGroup() {
        val group = this.group ?: return
        groupInteractor.joinGroup(group)
            .flatMapMaybe {
                // 提案するユーザーを取得
                if (prefs.shouldShowSuggestedUsersInCircle) {
                    api.getGroupTopMembers(group.id).toMaybe()
                } else {
                    Maybe.just(GetUsersResponse(emptyList()))
                }
            }.map { it.users }
            .observeOn(AndroidSchedulers.mainThread())
            .compose(LoadingTransformers.maybeLoadingTransformer(progressDialogManager))
            .subscribe({
                // Other screens hear of the join through the bus. Then the timeline reloads, and
                // loadGroup refreshes the header, FAB and join button for the new membership.
                EventBus.getDefault().post(GroupJoinedEvent())
                reloadTimelinePosts()
                // The page (join button, post button) and the timeline follow the membership.
                loadGroup()
                // Suggestions appear only for 10 or more users and are capped at 15. For example,
                // 9 users show nothing, 12 show all 12, and 20 show the first 15.
                if (it.size > 9) {
                    showRecommendedFollows(it.take(15))
                }
            }, {
                // The age-verification handler gets the first chance at the error, using the group
                // name or an empty string. The generic error dialog appears only when it returns
                // false.
                if (!handleAgeVerificationError(throwable = it, groupName = group.topic.orEmpty())) showErrorDialog(
                throwable = it)
            }).addToDisposables()
    }

    /**
     * Looks the fragment up by the same tag that addTimelineFragment uses; with no fragment yet,
     * it does nothing.
     */
    private fun scrollTimelineToTop() {
        (supportFragmentManager.findFragmentByTag("group_timeline_fragment") as? TimelineFragment)?.scrollToTop()
    }

    private fun findTimelineFragment(): TimelineFragment? {
        return supportFragmentManager.findFragmentByTag("group_timeline_fragment") as? TimelineFragment
    }

    /**
     * Uses replace into the container, so only one timeline fragment exists under the shared tag.
     * loadGroup calls this only when no fragment with that tag is found.
     */
    private fun addTimelineFragment(group: Group) {
        val fragment = TimelineFragment.newInstance(null, 5, null, group)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, fragment, "group_timeline_fragment")
        transaction.commit()
    }

    private fun onFabClick() {
        val group = this.group ?: return
        // A member's post button opens the composer for this group, over the timeline's top.
        runIfJoined(this, group, {
            scrollTimelineToTop()
            findTimelineFragment()?.onCreatePostClick()
        }, {
            joinGroup()
        })
    }

    /**
     * Runs on first open and after a join, a takeover or an edit. The first success creates the
     * timeline fragment; later ones hand the fresh group to the existing fragment.
     */
    private fun loadGroup() {
        groupInteractor.getGroup(groupId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                group = it
                if (findTimelineFragment() == null) {
                    addTimelineFragment(it)
                } else {
                    findTimelineFragment()?.updateGroup(it)
                }
                bindGroupViews()
            }, {
                // On failure the stored group keeps its old value, and on first load it stays
                // null, so later actions stay inert.
                showErrorDialog(throwable = it)
            }).addToDisposables()
    }

    private fun reloadTimelinePosts() {
        (supportFragmentManager.findFragmentByTag("group_timeline_fragment") as? TimelineFragment)?.refreshData(false)
    }


    /**
     * Needs both the group and its owner. If there is no owner, nothing opens. A successful result
     * closes this page.
     */
    private fun openReportGroup() {
        group?.let { group ->
            group.owner?.let { owner ->
                startActivityForResult(Intent(this, ReportActivity::class.java)
                    .putExtra("type", 333)
                    .putExtra("user", owner.toJson())
                    .putExtra("group", group.toJson()), RequestCode.REPORT_GROUP.code)
            }
        }
    }

    /**
     * Opens the composer for this group. The finished post comes back through onActivityResult as
     * GROUP_SHARE.
     */
    private fun sharePostToGroup() {
        group?.let {
            startActivityForResult(CreatePostActivity.createIntent(this, it), RequestCode.GROUP_SHARE.code)
        }
    }

    /**
     * The group goes to the editor as JSON. A successful edit reloads it through onActivityResult.
     */
    private fun openEditGroup() {
        group?.let {
            val intent = Intent(this, CreateGroupActivity::class.java)
            intent.putExtra("group", it.toJson())
            startActivityForResult(intent, RequestCode.GROUP_UPDATE.code)
        }
    }

    /**
     * Opens group info for a GROUP_LEAVE result, so leaving there with RESULT_OK finishes this
     * activity.
     */
    private fun leaveGroup() {
        group?.let {
            navigator.openGroupInfoForResult(it.id, RequestCode.GROUP_LEAVE)
        }
    }

    /**
     * The filter passes only a true answer, so cancelling the dialog ends the stream without a
     * takeover.
     */
    private fun showTakeoverConfirm() {
        RxAlertDialog(context = this, titleRes = R.string.group_takeover_alert_title, messageRes = R.string
            .group_takeover_alert_description,
                positiveRes = R.string.group_takeover_alert_button, negativeRes = R.string.common_cancel)
            .toSingle()
            .filter { it }
            .subscribe(
                {
                    takeoverGroupOwner()
                }, {}
            )
            .addToDisposables()
    }

    /**
     * Items are added in a fixed order, based on role, membership, privacy and server type. For
     * example, a joined plain member of a public group on the JP server sees INFO, MEMBER, INVITE,
     * NOTIFICATION, REPORT, SHARE_TIMELINE and SHARE.
     */
    private fun showGroupActionSheet() {
        val group = this.group ?: return
        // With no signed-in user, the sheet does not open.
        val user = account.currentUser ?: return
        val role = group.getRole(user)
        val actions = ArrayList<BottomSheetMenuDialog.ActionType>()
        actions.add(BottomSheetMenuDialog.ActionType.GROUP_INFO)
        if (role.isOwner || role.isModerator) {
            actions.add(BottomSheetMenuDialog.ActionType.GROUP_EDIT)
        }
        actions.add(BottomSheetMenuDialog.ActionType.GROUP_MEMBER)
        if (group.isJoined) {
            actions.add(BottomSheetMenuDialog.ActionType.GROUP_INVITE)
            actions.add(BottomSheetMenuDialog.ActionType.GROUP_NOTIFICATION)
        }
        if (!role.isOwner) {
            actions.add(BottomSheetMenuDialog.ActionType.GROUP_REPORT)
        }
        if ((role.isOwner || role.isModerator) && group.isPrivate) {
            actions.add(BottomSheetMenuDialog.ActionType.GROUP_REQUEST)
        }
        actions.add(BottomSheetMenuDialog.ActionType.GROUP_SHARE_TIMELINE)
        if (config.serverType == HimabuConfig.ServerType.JP) {
            actions.add(BottomSheetMenuDialog.ActionType.GROUP_SHARE)
        }
        BottomSheetMenuDialog.showInActivity(this, actions)
    }

    private fun showRecommendedFollows(users: List<User>) {
        // Debug log, tagged with the class name
        // This log is written only at log level 2 or higher. The tag is the configured tag plus
        // the class name.
        if (LogConfig.level >= 2) {
            val tag = LogConfig.tag + "." + LogConfig.tagFor(this)
            Log.d(tag, Thread.currentThread().name + " Suggested ${users.size} users")
        }
        // The tag lets the dialog be found in the fragment manager by name.
        val fragment = GroupRecommendedFollowDialog.newInstance(users)
        fragment.show(supportFragmentManager, "recommend_follow_dialog")
    }

    private fun toggleNotification() {
        group?.let {
            // True only when the group is private and its non-null owner equals the current user;
            // a null isPrivate counts as false.
            val isPrivateGroupOwner = it.isPrivate == true && it.owner != null && it.owner == account.currentUser
            navigator.openGroupNotificationSettings(it.id, isPrivateGroupOwner)
        }
    }

    /**
     * Runs the request on the io scheduler, with a loading dialog around it, and reports the
     * outcome in an alert.
     */
    private fun takeoverGroupOwner() {
        val group = this.group ?: return
        api.takeoverGroupOwner(group.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(LoadingTransformers.completableLoadingTransformer(progressDialogManager))
            .doOnComplete {
                // The reloads happen in doOnComplete, before the success alert, and only on
                // success; a failure shows the failure alert and leaves the page as it is.
                reloadTimelinePosts()
                // The page (takeover button, owner's menu) follows the new ownership.
                loadGroup()
            }.subscribe(
                {
                    showAlert(R.string.group_takeover_success_alert_title, R.string
                        .group_takeover_success_alert_description)
                }, {
                    showAlert(R.string.group_takeover_failed_alert_title, R.string
                        .group_takeover_failed_alert_description)
                }
            )
            .addToDisposables()
    }

    /**
     * Does nothing when group is null. Otherwise it sets every header view from the group, so it
     * can be called again after any reload.
     */
    private fun bindGroupViews() {
        group?.let { group ->
            toolbarTitle.text = group.topic
            textGroupTitle.text = group.topic
            textGroupInfo.text = getString(R.string.group_info, group.postsCount, group.groupsUsersCount)
            // The dark overlay is shown only over a cover image. Without one, any loaded image is
            // cleared and the primary color fills the space.
            viewTransparentBlack.isVisible = group.coverImage != null
            if (group.coverImage != null) {
                imageLoader.loadUrl(target = imageCover, url = group.coverImage)
            } else {
                imageLoader.clear(imageView = imageCover)
                imageCover.setBackgroundColor(getColorCompat(R.color.primary))
            }
            if (group.isJoined) {
                fab.show()
            } else {
                fab.hide()
            }
            layoutButtonJoin.isVisible = !group.isJoined
            // Takeover is offered only to members, and only when the group is seizable;
            // non-members see the join layout instead.
            buttonGroupTakeover.isVisible = group.isJoined && group.seizable
        }
    }

    /**
     * A one-button informational alert. Both subscriber callbacks are empty because nothing
     * follows its dismissal.
     */
    private fun showAlert(title: Int, message: Int) {
        RxAlertDialog(context = this, titleRes = title, messageRes = message,
                positiveRes = R.string.common_got_it)
            .toSingle()
            .subscribe({}, {}).addToDisposables()
    }

    /**
     * Hands the subscription to addDisposable, which every subscription in this activity goes
     * through.
     */
    private fun Disposable.addToDisposables() = addDisposable(this)

    /**
     * Called by the action sheet. Each action type maps to one handler, and other types are
     * ignored. GROUP_INFO opens the group info screen for a leave result.
     */
    override fun onActionSelected(actionType: BottomSheetMenuDialog.ActionType) {
        val group = this.group ?: return
        when (actionType) {
            BottomSheetMenuDialog.ActionType.GROUP_INFO -> leaveGroup()
            BottomSheetMenuDialog.ActionType.GROUP_EDIT -> openEditGroup()
            BottomSheetMenuDialog.ActionType.GROUP_MEMBER -> navigator.openGroupMembers(group, showPending = false)
            BottomSheetMenuDialog.ActionType.GROUP_INVITE -> navigator.openGroupInvite(group)
            BottomSheetMenuDialog.ActionType.GROUP_REPORT -> openReportGroup()
            BottomSheetMenuDialog.ActionType.GROUP_REQUEST -> navigator.openGroupMembers(group, showPending = true)
            BottomSheetMenuDialog.ActionType.GROUP_SHARE_TIMELINE -> sharePostToGroup()
            BottomSheetMenuDialog.ActionType.GROUP_SHARE -> navigator.openGroupShare(group)
            BottomSheetMenuDialog.ActionType.GROUP_NOTIFICATION -> toggleNotification()
            else -> { /*ignore*/ }
        }
    }
}
