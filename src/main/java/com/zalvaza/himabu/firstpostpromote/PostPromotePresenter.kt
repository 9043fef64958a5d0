/*
 * Drives a screen that loads up to 25 posts from the hashtag timeline named by
 * postManager.firstPostTitle and lets the user like them all at once. It also handles actions on
 * single posts: the menu, block, report, remove, pin, reply, repost, likes, survey votes and
 * joining conference calls. loadPosts must run before likeAllPosts, because the like-all request
 * and markPostsLiked both read the list it stores, and onOtherButtonClick must run before
 * onActionSelected or onPostReported, which read currentPost. Most requests subscribe on the io
 * scheduler and deliver results on the main thread, and every subscription is handed to
 * view.addDisposable. Post actions go through the Post feature gate and calls through the Call
 * feature gate.
 */
package com.zalvaza.himabu.firstpostpromote

import android.util.Log

import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.analytic.AnalyticsManager
import com.zalvaza.himabu.api.HimabuApi
import com.zalvaza.himabu.api.error.ErrorAction
import com.zalvaza.himabu.api.response.LikePostsResponse
import com.zalvaza.himabu.call.CallInfo
import com.zalvaza.himabu.call.CallManager
import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.interactor.GroupInteractor
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.model.Survey
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.navigation.Navigator
import com.zalvaza.himabu.navigation.RequestCode
import com.zalvaza.himabu.post.PostManager
import com.zalvaza.himabu.post.customview.SurveyView
import com.zalvaza.himabu.post.viewholder.PostItemViewHolder
import com.zalvaza.himabu.util.FeatureGate
import com.zalvaza.himabu.util.SoundPlayer
import com.bralevio.himabuThai.R

import app.qr.util.LogConfig
import app.qr.util.TimeUtils

import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

/**
 * All UI output goes through view, and navigation goes through navigator; the presenter keeps only
 * the two fields below as state.
 */
class PostPromotePresenter(
        private val account: AccountManager,
        private val analytics: AnalyticsManager,
        private val api: HimabuApi,
        private val callManager: CallManager,
        private val config: HimabuConfig,
        private val effectSoundsManager: SoundPlayer,
        private val featureMaintenanceManager: FeatureGate,
        private val navigator: Navigator,
        private val postManager: PostManager,
        private val prefs: AppPreferences,
        private val userInteractor: AccountRepository,
        private val groupInteractor: GroupInteractor,
        private val view: FirstPostPromoteView
) : FirstPostPromoteContract.Presenter {
    /**
     * Set by onOtherButtonClick when the action menu opens. It is never cleared, so later actions and
     * onPostReported act on the last post whose menu was opened.
     */
    var currentPost: Post? = null
        private set
    /**
     * Holds the filtered result of the last loadPosts and stays empty until then; likeAllPosts and
     * markPostsLiked read it.
     */
    private var posts: List<Post> = emptyList()
    /**
     * Asks for confirmation and blocks only when the alert emits true; on success the post item is
     * refreshed on the main thread. A post with no user does nothing.
     */
    private fun blockUser(post: Post) {
        val user = post.user
        if (user != null) {
            // The block call runs on io because of the observeOn before flatMapCompletable, and
            // the result is moved back to the main thread by the second observeOn.
            val disposable = view.showBlockAlert(user)
                    .filter { it }
                    .observeOn(Schedulers.io())
                    .flatMapCompletable { userInteractor.blockUser(user.id) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        view.updatePostItem(post)
                    }, {
                        view.showErrorDialog(it)
                    })
            view.addDisposable(disposable)
        }
    }

    /**
     * Runs only after the video permission callback fires. A known user who lacks canVideoCall
     * gets the VIP alert instead, and VIP opens only if that alert confirms.
     */
    private fun joinCall(post: Post) {
        view.requestVideoCallPermission {
            val currentUser = account.currentUser
            if (currentUser != null && !currentUser.canVideoCall) {
                val disposable = view.showVideoCallVipAlert()
                        .filter { it }
                        .subscribe({ navigator.openVip() }, {})
                view.addDisposable(disposable)
                return@requestVideoCallPermission
            }
            // When this preference is true, the call is started through callManager before the
            // video screen opens; otherwise openTwilioVideoCall is navigated to directly, with a
            // missing groupId passed as 0.
            val isTwilioCallEnabled = prefs.webRtcVideoEnabled
            // Requires post.user to be non-null; filterPosts guarantees this for loaded posts.
            val isSelfCall = post.user!!.id == currentUser?.id
            val isGroupCall = post.groupId != null
            val displayName = "Conference Room"
            post.conferenceCall?.let { info ->
                if (callManager.canStartCall()) {
                    if (isTwilioCallEnabled) {
                        val disposable = callManager.startConferenceCall2(
                                info.id,
                                currentUser!!.id,
                                CallInfo(
                                        isVideo = true,
                                        isOwner = isSelfCall,
                                        isConference = true,
                                        roomName = displayName,
                                        groupId = post.groupId
                                )
                        )
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeOn(Schedulers.io())
                                .subscribe({
                                    // Joining your own post's call is not logged as a join event.
                                    if (!isSelfCall) {
                                        logCallJoinedEvent(true, isGroupCall)
                                    }
                                    navigator.openVideoCall()
                                }, {
                                    view.showMessage(view.getString(R.string.call_fail_join))
                                })
                        view.addDisposable(disposable)
                    } else {
                        if (!isSelfCall) {
                            logCallJoinedEvent(true, isGroupCall)
                        }
                        navigator.openTwilioVideoCall(post.groupId ?: 0, info.id)
                    }
                    return@requestVideoCallPermission
                }
            }
            // Reached when the post has no conferenceCall or callManager.canStartCall() returns
            // false.
            view.showMessage(view.getString(R.string.call_fail_join))
        }
    }

    /**
     * Voice counterpart of joinCall: it does nothing unless the post has both a conferenceCall and
     * a user, and it needs the voice permission instead.
     */
    private fun joinGroupCall(post: Post) {
        if (post.conferenceCall != null && post.user != null) {
            view.requestVoiceCallPermission {
                val currentUser = account.currentUser
                val isSelfCall = post.user!!.id == currentUser?.id
                val groupCall = post.conferenceCall!!
                val displayName = "Conference Room"
                val callInfo = CallInfo(
                        isOwner = isSelfCall,
                        isConference = true,
                        roomName = displayName,
                        groupId = post.groupId
                )
                val disposable = callManager.startConferenceCall2(
                        groupCall.id,
                        currentUser!!.id,
                        callInfo
                )
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe({
                            if (!isSelfCall) {
                                logCallJoinedEvent(false, post.groupId != null)
                            }
                            navigator.openCall()
                        }, {
                            view.showMessage(view.getString(R.string.call_fail_join))
                        })
                view.addDisposable(disposable)
            }
        }
    }

    /**
     * Deletes a single post through the batch endpoint. Errors are swallowed, so the item is
     * refreshed only on success.
     */
    private fun removePost(post: Post) {
        runWithPermission {
            val disposable = api.removePosts(listOf(post.id))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        view.showMessage(view.getString(R.string.post_removed))
                        view.updatePostItem(post)
                    }, {})
            view.addDisposable(disposable)
        }
    }

    private fun reportPost(post: Post) {
        runWithPermission {
            navigator.openReport(post, RequestCode.REPORT_POST)
        }
    }

    /**
     * Resends only if postManager still lists the post under its group; otherwise the item is just
     * refreshed.
     */
    private fun resendPost(post: Post) {
        val postsInSameGroup = postManager.getPostsByGroup(post.groupId)

        if (postsInSameGroup.contains(post)) {
            // The failure flag is cleared before sending so the item no longer shows as failed
            // while the resend is in flight.
            post.isFailToSend = false
            postManager.sendPost(post, true)
        } else {
            view.updatePostItem(post)
        }
    }

    override fun onOtherButtonClick(post: Post) {
        currentPost = post
        val currentUser = account.currentUser
        // Own posts get copy, pin and remove; other users' posts get block, report, chat and copy.
        // Share is added only on the JP server, so on other servers an own post yields 3 actions.
        val actions: List<BottomSheetMenuDialog.ActionType> = if (post.user?.id == currentUser?.id) {
            listOfNotNull(
                    if (config.serverType == HimabuConfig.ServerType.JP) BottomSheetMenuDialog.ActionType.POST_SHARE else null,
                    BottomSheetMenuDialog.ActionType.POST_COPY,
                    BottomSheetMenuDialog.ActionType.POST_PIN,
                    BottomSheetMenuDialog.ActionType.POST_REMOVE
            )
        } else {
            listOfNotNull(
                    BottomSheetMenuDialog.ActionType.POST_BLOCK,
                    BottomSheetMenuDialog.ActionType.POST_REPORT,
                    BottomSheetMenuDialog.ActionType.POST_CHAT,
                    if (config.serverType == HimabuConfig.ServerType.JP) BottomSheetMenuDialog.ActionType.POST_SHARE else null,
                    BottomSheetMenuDialog.ActionType.POST_COPY
            )

        }

        view.showActionMenu(actions)
    }

    override fun onPostReportedMessageClick(post: Post) {
        postManager.hidePost(post)
    }

    override fun onCallClick(post: Post) {
        startCall(post, true)
    }

    /**
     * New posts that carry a conference call start the call with no confirmation alert; all others
     * are sent through postManager.
     */
    override fun onPostCreated(requestPost: Post) {
        if (requestPost.conferenceCall != null) {
            startCall(requestPost, false)
        } else {
            postManager.sendPost(requestPost, false)
        }
    }

    override fun onPostingResendClick(post: Post) {
        resendPost(post)
    }

    override fun onItemClick(post: Post) {
        navigator.openConversation(post.id)
    }

    override fun onReplyClick(post: Post) {
        runWithPermission {
            navigator.openCreatePost(post, RequestCode.POST_CREATE)
        }
    }

    /**
     * Only "shareable_group" and "repost" types react; the shared group is joined, or the shared
     * post's conversation opens. Any other type is ignored.
     */
    override fun onShareClick(post: Post) {
        when (post.postType) {
            "shareable_group" -> post.shareable?.group?.apply { joinGroup(id) }
            "repost" -> post.shareable?.post?.apply { navigator.openConversation(id) }
        }
    }

    override fun onRepostClick(post: Post) {
        runWithPermission {
            navigator.openPostEditor(post, RequestCode.POST_CREATE)
        }
    }

    /**
     * Collects the ids of posts not yet liked. Example: posts 5 (liked), 7 and 9 give a request
     * for [7, 9].
     */
    private fun fetchLikeRequest() = posts
            .filterNot { it.liked }
            .map { it.id }
            .let(this::likePosts2)

    override fun onPostingRemoveClick(post: Post) {
        postManager.removePost(post)
    }

    /**
     * After the like request succeeds, it waits for the liked message to emit before updating
     * state and closing the screen. Errors show a dialog with the Like action, and no state
     * changes.
     */
    override fun likeAllPosts() {
        val disposable = fetchLikeRequest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapSingle { view.showPostLikedMessage() }
                .subscribe({
                    // Hides the promotion for one day. Example: currentMillis 1,000,000 gives
                    // 1,000,000 + 86,400,000 = 87,400,000.
                    prefs.hideFirstPostPromotingUntil = TimeUtils.currentMillis() + TimeUnit.DAYS.toMillis(1)
                    markPostsLiked()
                    view.setLikeAllVisible(false)
                    view.finish()
                }, {
                    view.showErrorDialog(it, ErrorAction.Like)
                })
        view.addDisposable(disposable)
    }

    override fun isPostReportedMessageVisible(post: Post): Boolean = postManager.isReportedMessageVisible(post)

    /**
     * Maybe.defer delays the log and the API call until subscription, so both run on the io thread
     * set by likeAllPosts and the logged thread name is that worker.
     */
    private fun likePosts2(postIds: List<Long>): Maybe<LikePostsResponse> {
        return Maybe.defer {
            // Debug log, written only from log level 2 on
            if (LogConfig.level >= 2) {
                val tag = LogConfig.tag + "." + LogConfig.tagFor(this)
                Log.d(tag, "${Thread.currentThread().name} Like ${postIds.size} posts: $postIds")
            }

            api.likePosts(postIds).toMaybe()
        }
    }

    override fun onSurveyVoted(view: SurveyView, survey: Survey, choiceId: Long) {
        voteSurvey(view, survey, choiceId)
    }

    /**
     * The reported post's id is added to the local block list, so filterPosts drops it on the next
     * load. Its author is then passed to the view's blockUser.
     */
    override fun onPostReported() {
        currentPost?.let {
            prefs.localPostBlockList = prefs.localPostBlockList + it.id
            view.updatePostItem(it)
            it.user?.let { view.blockUser(it) }
        }
    }

    override fun onActionSelected(actionType: BottomSheetMenuDialog.ActionType) {
        // Does nothing if no menu has been opened yet; action types without a branch fall into the
        // else branch and are ignored.
        val currentPost = currentPost ?: return

        when (actionType) {
            BottomSheetMenuDialog.ActionType.POST_BLOCK -> blockUser(currentPost)
            BottomSheetMenuDialog.ActionType.POST_REPORT -> reportPost(currentPost)
            BottomSheetMenuDialog.ActionType.POST_CHAT -> view.startChat(currentPost)
            BottomSheetMenuDialog.ActionType.POST_SHARE -> view.sharePost(currentPost)
            BottomSheetMenuDialog.ActionType.POST_COPY -> view.copyPostText(currentPost)
            BottomSheetMenuDialog.ActionType.POST_REMOVE -> removePost(currentPost)
            BottomSheetMenuDialog.ActionType.POST_PIN -> pinPost(currentPost.id)
            else -> Unit
        }
    }

    /**
     * In a single lazy pass, drops posts with no user, posts in the local block list, and replies
     * to posts whose author account.isUserHidden reports as hidden.
     */
    private fun filterPosts(posts: List<Post>): List<Post> = posts
            .asSequence()
            .filterNot { it.user == null }
            .filterNot { it.id in prefs.localPostBlockList }
            .filterNot { it.inReplyToPost?.user?.let { user -> account.isUserHidden(user) } ?: false }
            .toList()

    private fun runCallFeature(action: () -> Unit) {
        runIfFeatureEnabled(FeatureGate.Feature.Call, action)
    }

    /**
     * When the feature is under maintenance, the action is replaced by the maintenance dialog and
     * never runs.
     */
    private fun runIfFeatureEnabled(feature: FeatureGate.Feature, action: () -> Unit) {
        if (featureMaintenanceManager.isUnderMaintenance(feature)) {
            view.showMaintenanceDialog()
        } else {
            action()
        }
    }

    /**
     * shouldPinPost is true for taps on an existing post, which ask for confirmation first, and
     * false for a freshly created post, which joins at once. Posts with no conference call are
     * ignored.
     */
    private fun startCall(post: Post, shouldPinPost: Boolean) {
        runCallFeature call@{
            val conferenceCall = post.conferenceCall ?: return@call

            // "vdo" marks a video call, anything else is joined as a voice call
            if (conferenceCall.callType == "vdo") {
                if (shouldPinPost) {
                    val disposable = view.showVideoCallJoinAlert(post)
                            .filter { it }
                            .subscribe({ joinCall(post) }, {})
                    view.addDisposable(disposable)
                } else {
                    joinCall(post)
                }
            } else if (shouldPinPost) {
                val disposable = view.showCallJoinAlert(post)
                        .filter { it }
                        .subscribe({ joinGroupCall(post) }, {})
                view.addDisposable(disposable)
            } else {
                joinGroupCall(post)
            }
        }
    }

    /**
     * Example: isVideo false with isGroup true tracks "post_voice_call_joined" with is_group set
     * to analytics.toYesNo(true).
     */
    private fun logCallJoinedEvent(isVideo: Boolean, isGroup: Boolean) {
        val name = when {
            isVideo -> "post_video_call_joined"
            else -> "post_voice_call_joined"
        }

        val isGroupAttr = "is_group" to analytics.toYesNo(isGroup)
        analytics.trackEvent(name, mapOf(isGroupAttr))
    }

    /**
     * A private group that the user neither owns nor has joined goes to view.openGroup with the
     * group object. Otherwise navigation opens by id if canJoin allows it, or a message names the
     * topic. Load errors are ignored.
     */
    private fun joinGroup(groupId: Long) {
        val disposable = groupInteractor.getGroup(groupId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { group: Group ->
                            if (group.isPrivate && group.owner?.id != account.currentUser?.id && !group.isJoined) {
                                view.openGroup(group)
                            } else if (group.canJoin(account.currentUser)) {
                                navigator.openGroup(groupId)
                            } else {
                                view.showMessage(view.getString(R.string.group_tag_can_not_join, group.topic))
                            }
                        },
                        { }
                )
        view.addDisposable(disposable)
    }

    /**
     * Sets the liked flag and moves the count by one in that direction, so calling it again with
     * the opposite value undoes it. Example: 10 likes becomes 11, and then 10 again after a
     * failure.
     */
    private fun applyLike(
            post: Post,
            holder: PostItemViewHolder,
            shouldLike: Boolean
    ) {
        post.liked = shouldLike
        post.likesCount = if (shouldLike) {
            post.likesCount + 1
        } else {
            post.likesCount - 1
        }
        holder.bindLike(post, shouldLike)
    }

    /**
     * onEach changes each post in place and returns the same list, which is then shown again.
     */
    private fun markPostsLiked() {
        val likedPosts = posts.onEach {
            it.liked = true
        }

        view.showPosts(likedPosts)
    }

    override fun onUserSelected(user: User) {
        navigator.openUserProfile(user)
    }

    /**
     * Errors are ignored, which leaves posts and the view unchanged. The like-all control is shown
     * only when at least one post survives filtering.
     */
    override fun loadPosts() {
        val disposable = api.getHashtagTimeline(postManager.firstPostTitle, number = 25)
                .map { it.posts }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { posts ->
                            this.posts = filterPosts(posts)

                            view.showPosts(this.posts)
                            view.setLikeAllVisible(this.posts.isNotEmpty())
                        },
                        {}
                )
        view.addDisposable(disposable)
    }

    private fun runWithPermission(action: () -> Unit) {
        runIfFeatureEnabled(FeatureGate.Feature.Post, action)
    }

    /**
     * Gated by the Post feature; on success a pinned message is shown, and failures are silent.
     */
    private fun pinPost(postId: Long) {
        runWithPermission {
            val disposable = api.createPinPost(postId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { view.showMessage(view.getString(R.string.post_alert_pin)) },
                            {}
                    )
            view.addDisposable(disposable)
        }
    }

    /**
     * Optimistic toggle: the model and view change first, and the change is rolled back by
     * applyLike if the request fails. isLiked is the target state, not the previous one.
     */
    private fun likePost(post: Post, holder: PostItemViewHolder) {
        runWithPermission {
            val isLiked = !post.liked
            applyLike(post, holder, isLiked)

            val request = if (isLiked) {
                // The sound plays only when liking, and before the request is even subscribed. A
                // like uses the batch endpoint with one id.
                effectSoundsManager.play(SoundPlayer.SoundEffect.PostLike)
                api.likePosts(listOf(post.id)).ignoreElement()
            } else {
                api.unlikePost(post.id)
            }

            val disposable = request.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete { analytics.trackPostLike(post.groupId != null, isLiked) }
                    .subscribe({ }, {
                        val action = if (isLiked) ErrorAction.Like else ErrorAction.Unlike
                        view.showErrorDialog(it, action)
                        applyLike(post, holder, !isLiked)
                    })
            view.addDisposable(disposable)
        }
    }

    override fun onLikeClick(post: Post, holder: PostItemViewHolder) {
        likePost(post, holder)
    }

    /**
     * Optimistic vote: the counts rise and the survey re-renders only when the choice id exists in
     * survey.choices. The request is sent either way.
     */
    private fun voteSurvey(surveyView: SurveyView, survey: Survey, choiceId: Long) {
        runWithPermission {
            survey.choices.find { it.id == choiceId }?.let {
                survey.voted = true
                // Example: a survey with 4 votes and a choice with 1 becomes 5 and 2; a failure
                // brings them back to 4 and 1.
                survey.votesCount += 1
                it.votesCount += 1

                surveyView.renderSurvey(survey, true)
                effectSoundsManager.play(SoundPlayer.SoundEffect.PostVote)
            }

            val disposable = api.voteSurvey(survey.id, choiceId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ }, {
                        // The rollback looks the choice up again, so an unknown choice id changes
                        // nothing here either, matching the skipped increment.
                        survey.choices.find { it.id == choiceId }?.let {
                            survey.voted = false
                            survey.votesCount -= 1
                            it.votesCount -= 1

                            surveyView.renderSurvey(survey)
                        }
                    })
            view.addDisposable(disposable)
        }
    }
}
