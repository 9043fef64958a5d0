package com.zalvaza.himabu.post.timeline

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.analytic.AnalyticsManager
import com.zalvaza.himabu.api.HimabuApi
import com.zalvaza.himabu.api.error.ErrorAction
import com.zalvaza.himabu.api.response.GetPostsResponse
import com.zalvaza.himabu.call.CallInfo
import com.zalvaza.himabu.call.CallManager
import com.zalvaza.himabu.chataccess.ChatEntryManager
import com.zalvaza.himabu.conferencecallsdialog.ConferenceCallsDialog
import com.zalvaza.himabu.firstpostpromote.FirstPostPromoteActivity
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.interactor.GroupInteractor
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.model.realm.ConferenceInfo
import com.zalvaza.himabu.model.Survey
import com.zalvaza.himabu.navigation.Navigator
import com.zalvaza.himabu.navigation.RequestCode
import com.zalvaza.himabu.post.PostManager
import com.zalvaza.himabu.post.create.CreatePostActivity
import com.zalvaza.himabu.post.customview.SurveyView
import com.zalvaza.himabu.post.viewholder.PostItemViewHolder
import com.zalvaza.himabu.share.ShareContent
import com.zalvaza.himabu.share.ShareController
import com.zalvaza.himabu.util.FeatureGate
import com.zalvaza.himabu.util.PermissionHelper
import com.zalvaza.himabu.util.SoundPlayer
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * Loads the posts of one timeline (chosen by the view's mode) and carries out the actions taken
 * on its posts.
 *
 * Modes: 0 same-school timeline, 1 following, 2 VIP "all" timeline, 3 conversation of the featured
 * post, 4 the timeline of the view's user, 5 the view's group, 6/7/8 call timelines (same,
 * following, all).
 */
class TimelinePresenter(
    private val view: TimelineContract.TimelineView,
    private val navigator: Navigator,
    private val account: AccountManager,
    private val analytics: AnalyticsManager,
    private val api: HimabuApi,
    private val callManager: CallManager,
    private val config: HimabuConfig,
    private val effectSoundsManager: SoundPlayer,
    private val featureMaintenanceManager: FeatureGate,
    private val postManager: PostManager,
    private val prefs: AppPreferences,
    private val userInteractor: AccountRepository,
    private val groupInteractor: GroupInteractor
) : TimelineContract.TimelinePresenter, KoinComponent {

    private val snsShare: ShareController by inject()

    private val chat: ChatEntryManager by inject()

    private val disposables = CompositeDisposable()

    private var loading = false

    private var refreshEnabled = true

    /**
     * Paging key: the id of the last post loaded so far, null before the first page.
     */
    private var lastPostId: Long? = null

    /**
     * Id of the newest non-pinned post shown; checkNewPosts compares against it.
     */
    private var newestPostId: Long? = null

    override var popularOrder: Boolean = prefs.isCallTimelineSortedByPopularity

    override fun onAttach(context: Context) {
        popularOrder = prefs.isCallTimelineSortedByPopularity
    }

    override fun onDestroy() {
        disposables.clear()
    }

    override fun isLoading(): Boolean = loading

    override fun setRefreshEnabled(enabled: Boolean) {
        refreshEnabled = enabled
    }

    /**
     * True while posts of this timeline's group are still waiting to be sent.
     */
    override fun hasPendingChanges(): Boolean = postManager.getPostsByGroup(view.group?.id).isNotEmpty()

    /**
     * Reaching the top of the list means the newest posts are in sight.
     */
    override fun onIndexChanged(index: Int) {
        if (index == 0) {
            view.hideNewPostPopup()
        }
    }

    override fun loadPage(page: Int) {
        // Signed out (a logout reloads every timeline) there is nothing to ask for: the server
        // would answer AccessTokenInvalid, which logs out again.
        val user = account.currentUser ?: return view()
        // The VIP timelines show a placeholder instead of posts to non-VIP users.
        if (!user.vip && (view.mode == 2 || view.mode == 8)) {
            view.showVipPlaceholder()
            view()
            return
        }
        if (page == 0) {
            lastPostId = null
            if (view.mode == 0 || view.mode == 1 || view.mode == 2) {
                loadCalls()
            }
        }
        loading = true
        addDisposable(
            fetchPosts(lastPostId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    loading = false
                    view()
                }
                .subscribe({ response ->
                    // An empty page keeps the previous key.
                    lastPostId = response.posts.lastOrNull()?.id ?: lastPostId
                    val filtered = filterPosts(response.posts)
                    val posts = sortPosts(filtered)
                    if (page == 0) {
                        val pinned = posts.firstOrNull { it.isPinned }
                        val others = posts.filter { it !== pinned }
                        newestPostId = filtered.firstOrNull { it !== pinned }?.id
                        view.hideNewPostPopup()
                        view.showPosts(others, pinned)
                        if (posts.isEmpty()) {
                            view.showEmptyState()
                        }
                    } else {
                        view.addPosts(posts)
                    }
                }, { view.showErrorDialog(it) })
        )
    }

    /**
     * Fetches the first page again. Posts newer than the newest one shown are inserted above it
     * while the scroll position is kept; when the whole page is new, there may be a gap, so the
     * popup asks for a reload instead.
     */
    override fun checkNewPosts() {
        val newestId = newestPostId
        if (loading || !refreshEnabled || newestId == null) return
        addDisposable(
            fetchPosts(null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val posts = filterPosts(response.posts).filterNot { it.isPinned }
                    val newPosts = posts.filter { it.id > newestId }
                    if (newPosts.isEmpty()) return@subscribe
                    if (newPosts.size < posts.size) {
                        newestPostId = newPosts.first().id
                        view.insertPosts(newPosts, true)
                        view.showNewPostPopup(false)
                    } else {
                        view.showNewPostPopup(true)
                    }
                }, { })
        )
    }

    /**
     * The first-post promotion is offered to signed-in users until they dismiss it for a while.
     */
    override fun showBanner(): Boolean =
        account.currentUser != null && prefs.hideFirstPostPromotingUntil < System.currentTimeMillis()

    override fun isPostReportedMessageVisible(post: Post): Boolean = postManager.isReportedMessageVisible(post)

    override fun onPostReportedMessageClick(post: Post) {
        postManager.hidePost(post)
    }

    override fun onPostSelected(post: Post) {
        joinCall(post)
    }

    override fun onCallClick(context: Context, post: Post) {
        joinCall(post)
    }

    /**
     * Images open in the viewer; any other media is shown in the post's conversation.
     */
    override fun onPostItemClick(context: Context, post: Post, holder: PostItemViewHolder) {
        val images = imageUrls(post)
        if (images.isNotEmpty()) {
            navigator.openImageViewer(images)
        } else {
            navigator.openConversation(post.id)
        }
    }

    override fun openImages(context: Context, post: Post) {
        val images = imageUrls(post)
        if (images.isNotEmpty()) {
            navigator.openImageViewer(images)
        }
    }

    override fun onProfileClick(context: Context, post: Post) {
        post.user?.let { navigator.openUserProfile(it) }
    }

    override fun onUserClick(context: Context, userId: Long?) {
        userId?.let { navigator.openProfile(it) }
    }

    override fun onGroupClick(context: Context, groupId: Long?) {
        groupId?.let { navigator.openGroup(it) }
    }

    override fun onPostClick(context: Context, post: Post) {
        navigator.openConversation(post.id)
    }

    override fun openPostById(context: Context, postId: Long) {
        navigator.openConversation(postId)
    }

    /**
     * The conversation of the post is opened; it also lists the reply.
     */
    override fun openPostReply(context: Context, postId: Long, replyId: Long?) {
        navigator.openConversation(postId)
    }

    /**
     * In a conversation the post is already open, so only a reply opens the composer there.
     */
    override fun openConversation(context: Context, post: Post, focusReply: Boolean) {
        if (focusReply) {
            runWithPermission(context) {
                navigator.openCreatePost(post, RequestCode.POST_CREATE)
            }
        } else if (view.mode != 3 || view.featuredPost?.id != post.id) {
            navigator.openConversation(post.id)
        }
    }

    override fun showPostDialog(activity: FragmentActivity, post: Post, isComment: Boolean) {
        openConversation(activity, post, isComment)
    }

    override fun onReplyClick(context: Context, post: Post) {
        openConversation(context, post, true)
    }

    override fun onRepostClick(context: Context, post: Post) {
        runWithPermission(context) {
            navigator.openPostEditor(post, RequestCode.POST_CREATE)
        }
    }

    override fun showPostsDialog(fragmentManager: FragmentManager, postItems: List<Post>, selectedPosition: Int) {
        ConferenceCallsDialog.createDialog(postItems, selectedPosition)
            .show(fragmentManager, ConferenceCallsDialog::class.java.name)
    }

    override fun showLikes(context: Context, post: Post) {
        navigator.openPostLikes(post.id)
    }

    override fun canEdit(post: Post): Boolean {
        val user = post.user ?: return false
        return user.id == account.currentUser?.id
    }

    override fun onLikeClick(context: Context, post: Post) {
        likePost(context, post, null)
    }

    override fun onLikeClick(context: Context, post: Post, holder: PostItemViewHolder) {
        likePost(context, post, holder)
    }

    override fun onSurveyChoice(context: Context, v: SurveyView, survey: Survey, choiceId: Long) {
        runWithPermission(context) {
            // Optimistic vote, rolled back when the request fails.
            val choice = survey.choices.find { it.id == choiceId }
            choice?.let {
                survey.voted = true
                survey.votesCount += 1
                it.votesCount += 1
                v.renderSurvey(survey, true)
                effectSoundsManager.play(SoundPlayer.SoundEffect.PostVote)
            }
            addDisposable(
                api.voteSurvey(survey.id, choiceId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ }, {
                        choice?.let {
                            survey.voted = false
                            survey.votesCount -= 1
                            it.votesCount -= 1
                            v.renderSurvey(survey)
                        }
                        view.showErrorDialog(it)
                    })
            )
        }
    }

    override fun onDeleteClick(context: Context, post: Post) {
        runWithPermission(context) {
            addDisposable(
                api.removePosts(listOf(post.id))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        view.showMessage(view.getString(R.string.post_removed))
                        view.removePost(post)
                    }, { view.showErrorDialog(it) })
            )
        }
    }

    override fun onReportClick(context: Context, post: Post) {
        runWithPermission(context) {
            navigator.openReport(post, RequestCode.REPORT_POST)
        }
    }

    /**
     * A repost card opens the reposted post and a group-share card the shared group; any other
     * post goes to the SNS chooser.
     */
    override fun onShareClick(context: Context, post: Post) {
        when (post.postType) {
            Post.TYPE_SHARE_GROUP -> post.shareable?.group?.let { joinGroup(it.id) }
            Post.TYPE_REPOST -> post.shareable?.post?.let { navigator.openConversation(it.id) }
            else -> snsShare.shareContent(context, ShareContent.PostShareContent(post))
        }
    }

    /**
     * A private group the user neither owns nor joined offers the join request; otherwise the
     * group opens if the user may join it.
     */
    private fun joinGroup(groupId: Long) {
        addDisposable(
            groupInteractor.getGroup(groupId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ group ->
                    if (group.isPrivate && group.owner?.id != account.currentUser?.id && !group.isJoined) {
                        view.showGroupDialog(group)
                    } else if (group.canJoin(account.currentUser)) {
                        navigator.openGroup(groupId)
                    } else {
                        view.showMessage(view.getString(R.string.group_tag_can_not_join, group.topic))
                    }
                }, { view.showErrorDialog(it) })
        )
    }

    override fun onPostLongClick(context: Context, post: Post) {
        onCopyClick(context, post)
    }

    override fun onCopyClick(context: Context, post: Post) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("text", post.text))
        view.showMessage(view.getString(R.string.post_copy_text_finish))
    }

    override fun onChatClick(context: Context, post: Post) {
        val user = post.user ?: return
        chat.openChatRoom(context, navigator, user)
    }

    /**
     * The author is blocked after the user confirms; their posts then leave the list on reload.
     */
    override fun onBlockClick(context: Context, post: Post) {
        val user = post.user ?: return
        addDisposable(
            confirm(context, view.getString(R.string.common_block_alert_message, user.nickname.orEmpty()))
                .filter { it }
                .flatMap { userInteractor.blockUser(user.id).andThen(Maybe.just(true)) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    prefs.localPostBlockList = prefs.localPostBlockList + post.id
                    view.removePost(post)
                }, { view.showErrorDialog(it) })
        )
    }

    /**
     * Pins into the group when a group id is given, otherwise onto the user's own profile.
     */
    override fun onPinClick(context: Context, postId: Long, groupId: Long?) {
        runWithPermission(context) {
            val request = if (groupId != null) api.createGroupPinPost(postId, groupId) else api.createPinPost(postId)
            addDisposable(
                request.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        view.showMessage(view.getString(R.string.post_alert_pin))
                        loadPage(0)
                    }, { view.showErrorDialog(it) })
            )
        }
    }

    override fun onDeletePinClick(context: Context) {
        runWithPermission(context) {
            val groupId = view.group?.id
            val request: Completable = if (groupId != null) api.deleteGroupPinPost(groupId) else api.deletePinPost()
            addDisposable(
                request.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ loadPage(0) }, { view.showErrorDialog(it) })
            )
        }
    }

    /**
     * A failed post still tracked by the manager is sent again; one it no longer knows is only
     * dropped from the list.
     */
    override fun onResendClick(post: Post) {
        if (postManager.getPostsByGroup(post.groupId).contains(post)) {
            post.isFailToSend = false
            postManager.sendPost(post, true)
        } else {
            view.removePost(post)
        }
    }

    /**
     * The composer opens for the view's group when groupId is that group, otherwise for the plain
     * timeline.
     */
    override fun createPost(context: Context, groupId: Long?) {
        runWithPermission(context) {
            val group = view.group
            val intent = if (group != null && group.id == groupId) {
                CreatePostActivity.createIntent(context, groupId = group.id)
            } else {
                CreatePostActivity.createIntent(context, "")
            }
            view.startActivityForResult(intent, RequestCode.POST_CREATE.code)
        }
    }

    /**
     * Calls are posted from the composer, which offers the call tools.
     */
    override fun createCall(context: Context, groupId: Long?) {
        featureMaintenanceManager.runIfEnabled(context, FeatureGate.Feature.Call) {
            createPost(context, groupId)
        }
    }

    override fun onFirstPostPromoteBannerClick(context: Context) {
        view.startActivityForResult(
            Intent(context, FirstPostPromoteActivity::class.java),
            RequestCode.FIRST_POST_PROMOTE.code
        )
    }

    private fun loadCalls() {
        val calls = when (view.mode) {
            1 -> api.getFollowingCallTimeline()
            2 -> api.getCallTimeline(isVip = true)
            else -> api.getCallTimeline(isVip = false)
        }
        addDisposable(
            calls.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view.showCalls(filterPosts(it.posts)) }, { })
        )
    }

    private fun fetchPosts(fromPostId: Long?): Single<GetPostsResponse> {
        val noReply = prefs.noReplyTimelineSettingEnabled
        val empty = Single.just(GetPostsResponse(emptyList()))
        return when (view.mode) {
            0 -> if (noReply) api.getNoReplyTimeline(fromPostId, isVip = false) else api.getTimeline(fromPostId, isVip = false)
            1 -> api.getFollowingTimeline(fromPostId)
            2 -> if (noReply) api.getNoReplyTimeline(fromPostId, isVip = true) else api.getTimeline(fromPostId, isVip = true)
            3 -> view.featuredPost?.let {
                api.getConversation(it.id, it.groupId, fromPostId, view.isOldestFirst)
            } ?: empty
            4 -> view.user?.let { api.getTimelineForUser(it.id, fromPostId) } ?: empty
            5 -> view.group?.let { group -> api.getTimelineForGroup(group.id, fromPostId).flatMap { readNewest(it, fromPostId) } } ?: empty
            6 -> api.getCallTimeline(fromPostId, isVip = false)
            7 -> api.getFollowingCallTimeline(fromPostId)
            8 -> api.getCallTimeline(fromPostId, isVip = true)
            else -> empty
        }
    }

    /** A group timeline's first page marks the group's posts read up to its newest one. */
    private fun readNewest(response: GetPostsResponse, fromPostId: Long?): Single<GetPostsResponse> {
        val newest = response.posts.firstOrNull()?.takeIf { fromPostId == null } ?: return Single.just(response)
        return api.readGroupPost(newest.id).onErrorComplete().toSingleDefault(response)
    }

    /**
     * Call timelines sorted by popularity list the calls with the most participants first.
     */
    private fun sortPosts(posts: List<Post>): List<Post> =
        if (popularOrder && TimelineContract.Mode.isCallTimeline(view.mode)) {
            posts.sortedByDescending { it.conferenceCall?.participantCount ?: 0 }
        } else {
            posts
        }

    /**
     * Drops posts with no user, posts the user reported or blocked locally, and replies to users
     * the account has hidden.
     */
    private fun filterPosts(posts: List<Post>): List<Post> = posts
        .asSequence()
        .filterNot { it.user == null }
        .filterNot { it.id in prefs.localPostBlockList }
        .filterNot { it.user?.let { user -> account.isUserHidden(user) } ?: false }
        .filterNot { it.inReplyToPost?.user?.let { user -> account.isUserHidden(user) } ?: false }
        .toList()

    private fun imageUrls(post: Post): List<String> = listOfNotNull(
        post.attachment, post.attachment_2, post.attachment_3, post.attachment_4, post.attachment_5,
        post.attachment_6, post.attachment_7, post.attachment_8, post.attachment_9
    )

    /**
     * Optimistic like toggle: the row changes at once and is rolled back if the request fails.
     */
    private fun likePost(context: Context, post: Post, holder: PostItemViewHolder?) {
        runWithPermission(context) {
            val isLiked = !post.liked
            applyLike(post, holder, isLiked)
            val request = if (isLiked) {
                effectSoundsManager.play(SoundPlayer.SoundEffect.PostLike)
                api.likePosts(listOf(post.id)).ignoreElement()
            } else {
                api.unlikePost(post.id)
            }
            addDisposable(
                request.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        analytics.trackPostLike(post.groupId != null, isLiked)
                    }, {
                        view.showErrorDialog(it, if (isLiked) ErrorAction.Like else ErrorAction.Unlike)
                        applyLike(post, holder, !isLiked)
                    })
            )
        }
    }

    private fun applyLike(post: Post, holder: PostItemViewHolder?, shouldLike: Boolean) {
        post.liked = shouldLike
        post.likesCount = if (shouldLike) post.likesCount + 1 else post.likesCount - 1
        holder?.bindLike(post, shouldLike)
    }

    /**
     * Joins the conference call of a call post: a video call needs a user who may video call,
     * otherwise the VIP screen opens. Another user's call is joined after the join confirmation,
     * with the microphone (and for video the camera) granted; a video call goes to the Twilio
     * screen unless the settings turn WebRTC video on.
     */
    private fun joinCall(post: Post) {
        val conferenceCall = post.conferenceCall ?: return
        val author = post.user ?: return
        val currentUser = account.currentUser ?: return
        val context = view.requireContext()
        featureMaintenanceManager.runIfEnabled(context, FeatureGate.Feature.Call) {
            val isVideo = conferenceCall.callType == "vdo"
            if (isVideo && !currentUser.canVideoCall) {
                navigator.openVip()
                return@runIfEnabled
            }
            val isSelfCall = author.id == currentUser.id
            val confirmation = if (isSelfCall) Single.just(true) else confirm(context,
                view.getString(if (isVideo) R.string.call_join_alert_video else R.string.call_join_alert, author.nickname))
            addDisposable(confirmation.filter { it }.subscribe({
                val permissions = if (isVideo) PermissionHelper.PermissionGroup.CALL_VIDEO else PermissionHelper.PermissionGroup.CALL_VOICE
                PermissionHelper.requestPermissions(context as FragmentActivity, permissions) { granted ->
                    if (granted) startCall(post, conferenceCall, isVideo, isSelfCall)
                }
            }, {}))
        }
    }

    private fun startCall(post: Post, conferenceCall: ConferenceInfo, isVideo: Boolean, isSelfCall: Boolean) {
        val currentUser = account.currentUser ?: return
        if (!callManager.canStartCall()) {
            view.showMessage(view.getString(R.string.call_fail_join))
            return
        }
        if (isVideo && !prefs.webRtcVideoEnabled) {
            navigator.openTwilioVideoCall(post.groupId ?: 0, conferenceCall.id)
            return
        }
        val info = CallInfo(
            isConference = true,
            isVideo = isVideo,
            isOwner = isSelfCall,
            fromPost = true,
            userId = currentUser.id,
            roomId = conferenceCall.id,
            roomName = "Conference Room",
            groupId = post.groupId
        )
        addDisposable(
            callManager.startConferenceCall2(conferenceCall.id, currentUser.id, info)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Joining one's own call is not counted as a join.
                    if (!isSelfCall) {
                        val name = if (isVideo) "post_video_call_joined" else "post_voice_call_joined"
                        analytics.trackEvent(name, mapOf("is_group" to analytics.toYesNo(post.groupId != null)))
                    }
                    if (isVideo) navigator.openVideoCall() else navigator.openCall()
                }, {
                    view.showMessage(view.getString(R.string.call_fail_join))
                })
        )
    }

    private fun confirm(context: Context, message: String): Single<Boolean> =
        jp.bralevio.android.utils.view.RxAlertDialog(
            context, null, message,
            view.getString(R.string.common_yes), view.getString(R.string.common_no)
        ).toSingle()

    private fun runWithPermission(context: Context, action: () -> Unit) {
        featureMaintenanceManager.runIfEnabled(context, FeatureGate.Feature.Post, action)
    }

    private fun addDisposable(disposable: io.reactivex.disposables.Disposable) {
        disposables.add(disposable)
        view.addDisposable(disposable)
    }
}
