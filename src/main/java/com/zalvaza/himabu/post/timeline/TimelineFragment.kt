/*
 * Shows a scrollable list of posts in one of several integer modes, sends every user action to a
 * presenter, and draws whatever the presenter hands back through the TimelineView callbacks.
 * newInstance packs a featured post, mode, user, group and swipe flag into arguments, and onCreate
 * unpacks them before the lazy adapter is first touched. From then on the mode decides the
 * adapter, the banner section above the posts, the empty-state texts, the sort menu, the "new
 * posts" popup and the 60-second polling. Posts being sent by postManager arrive as events and are
 * kept as pending rows right after any pinned post. The overflow menu records selectedPost, and
 * every menu action later reads it.
 */
package com.zalvaza.himabu.post.timeline

import app.core.ui.list.section.SectionBinding
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.view.setVisible
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.api.error.ErrorAction
import com.zalvaza.himabu.api.response.UserWrapper
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.base.fragment.BaseListFragment
import com.zalvaza.himabu.navigation.RequestCode
import com.zalvaza.himabu.navigation.TooltipHelper
import com.zalvaza.himabu.linesdk.switchmap.SnsLoginActivity
import com.zalvaza.himabu.items.CooldownActionDelegate
import com.zalvaza.himabu.items.BannerUserViewHolder as SharedUserBinding
import com.zalvaza.himabu.items.BannerShowMoreDelegate
import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog
import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog.ActionType
import com.zalvaza.himabu.conferencecallsdialog.ConferenceCallsDialog
import com.zalvaza.himabu.event.RefreshEvent
import com.zalvaza.himabu.format.realmFromJson as fromJson
import com.zalvaza.himabu.format.runIfJoined
import com.zalvaza.himabu.format.toJson
import com.zalvaza.himabu.follow.recommend.RecommendedFollowDialog
import com.zalvaza.himabu.group.activity.GroupActivity
import com.zalvaza.himabu.group.dialog.GroupJoinRequestDialog
import com.zalvaza.himabu.interactor.GroupInteractor
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.model.Survey
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.post.PostManager
import com.zalvaza.himabu.post.adapter.PostAdapter
import com.zalvaza.himabu.post.adapter.PostBannerAdapter
import com.zalvaza.himabu.post.binding.CallPostBinding
import com.zalvaza.himabu.post.customview.SurveyView
import com.zalvaza.himabu.post.viewholder.ReplyInfoPopup
import com.zalvaza.himabu.post.viewholder.PostItemViewHolder
import com.zalvaza.himabu.share.ShareController
import com.zalvaza.himabu.share.SnsApp
import com.zalvaza.himabu.share.ShareContent.GroupShareContent
import com.zalvaza.himabu.util.JsonParser
import com.zalvaza.himabu.util.SingleChoiceDialog
import com.zalvaza.himabu.util.addMenuItem
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import jp.bralevio.android.utils.view.BindingAdapter
import jp.bralevio.android.utils.view.lazyNone as fastLazy
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject
import java.util.concurrent.TimeUnit
import kotlin.properties.Delegates

open class TimelineFragment : BaseListFragment(), TimelineContract.TimelineView, ConferenceCallsDialog.PostSelectionListener,
    BottomSheetMenuDialog.OnActionSelectedListener {
    /**
     * Injected lazily through Koin, so each dependency is resolved on first use rather than when
     * the fragment is built.
     */
    private val config: HimabuConfig by inject()
    private val snsShare: ShareController by inject()
    private val tooltips: TooltipHelper by inject()
    private val postManager: PostManager by inject()
    private val userInteractor: AccountRepository by inject()
    private val groupInteractor: GroupInteractor by inject()

    /**
     * Set when the report action is picked, so that a successful REPORT_POST result knows which
     * post id to add to the local block list.
     */
    private var reportedPost: Post? = null

    /**
     * Created only in mode 1 by addEmptyView; while it exists, showEmptyState shows this view
     * instead of the base empty state.
     */
    private var emptyView: View? = null

    /**
     * Post whose overflow menu was opened last; onActionSelected and onReturnFromReport act on it
     * after the dialog closes.
     */
    private var selectedPost: Post? = null

    /**
     * Raised after a report succeeds and consumed by the next onResume, which offers to block the
     * post's author.
     */
    private var needsRefresh = false

    /**
     * Subscription to postManager.events; onViewCreated replaces it and onDestroy releases it.
     */
    private var postEventDisposable: Disposable? = null
    /**
     * Polling subscription started in onResume and disposed in onPause, so no polling runs while
     * the fragment is paused.
     */
    private var refreshDisposable: Disposable? = null

    /**
     * The "new posts" popup; it is only built in modes 1 and 5, so elsewhere the show and hide
     * calls find null and do nothing.
     */
    private var popupView: View? = null

    /**
     * Latest reload flag from showNewPostPopup; it decides whether tapping the popup also reloads
     * after scrolling to the top.
     */
    private var reloadOnPopupClick = false

    /**
     * One-shot flag: requestCallTooltip sets it, and the first call row bound afterwards shows the
     * tooltip and clears it.
     */
    private var tooltipPending = false

    private var showPlaceholder = false

    /**
     * True when the "user" argument equals the account's current user at creation time; the mode 4
     * scope check and onAccountChanged depend on it.
     */
    private var isOwnTimeline = false

    /**
     * Last list passed to showCalls; showCallListDialog looks up the tapped post's index in it.
     */
    private var callPosts: List<Post> = emptyList()

    /**
     * Read from the "mode" argument, default 0, and used throughout to pick behaviour.
     */
    override var mode: Int = 0

    override var user: User? = null

    override var group: Group? = null

    override var featuredPost: Post? = null

    /**
     * Conversation order; the sort menu and its icon read it, and changeConversationOrder flips it
     * before reloading.
     */
    override var isOldestFirst: Boolean = false

    /**
     * One popup helper shared by both post adapters; it needs requireContext, so it may only be
     * created once the fragment is attached.
     */
    protected val postReplyInfoViewHolder: ReplyInfoPopup by fastLazy {
        ReplyInfoPopup(navigator, get(), get(), requireContext())
    }

    /**
     * Built on first use with this view and navigator; the remaining arguments are resolved from
     * Koin in the constructor's parameter order.
     */
    protected val presenter: TimelineContract.TimelinePresenter by fastLazy {
        TimelinePresenter(
            this,
            navigator,
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }

    /**
     * Banner section of call posts: one delegate draws call rows and another draws the trailing
     * "show more" row that opens the call timeline; showCalls fills it.
     */
    private val callAdapter by fastLazy {
        BindingAdapter(
            { CallPostBinding(::showCallListDialog, ::onBindCallUserBindingView) },
            { BannerShowMoreDelegate(::openCallTimelineActivity) }
        )
    }

    /**
     * Section whose header is the share button with a 30 cooldown, followed by users who shared;
     * unlike the lazy adapters it is built with the fragment.
     */
    internal val sharedUsersAdapter = BindingAdapter(
        { CooldownActionDelegate(30, ::onSnsShareButtonClick) },
        { SharedUserBinding(imageLoader, ::onSnsSharedUserClick) }
    )

    /**
     * Header item for sharedUsersAdapter: the share label and an icon tinted with the brand
     * colour.
     */
    internal val cooldownItem by fastLazy {
        CooldownActionDelegate.CooldownItem(
            getString(R.string.common_share),
            requireContext().getTintedDrawable(R.drawable.ic_twitter, com.bralevio.webrtclib.R.color.brand_twitter_blue)
        )
    }

    /**
     * Each assignment resubmits the whole section as the cooldown header, the users and no footer,
     * so an empty list still shows the share button.
     */
    private var snsSharedUsers: List<UserWrapper> by Delegates.observable(emptyList()) { _, _, users ->
        sharedUsersAdapter.submit(SectionBinding(listOf(cooldownItem), users, emptyList()))
    }

    /**
     * Plain post list, used instead of timelineAdapter when a featured post was passed in.
     */
    protected val postAdapter: PostAdapter by fastLazy {
        PostAdapter(
            adItemLoader,
            get(),
            get(),
            get(),
            lifecycle,
            navigator,
            get(),
            get(),
            postReplyInfoViewHolder,
            get(),
            get(),
            presenter::isPostReportedMessageVisible,
            presenter::onPostReportedMessageClick,
            ::onReplyClick,
            ::onRepostClick,
            ::onItemClick,
            ::onCallClick,
            ::onProfileClick,
            ::onLikeClick,
            ::onDeletePinClick,
            ::onShareClick,
            ::onSurveyVoteClick,
            ::onOtherButtonClick,
            ::onPostingResendClick,
            ::onPostingRemoveClick,
            isTimelineMode,
            ::onLikesCountClick
        )
    }

    /**
     * Modes 0, 1 and 2 get the call banner, and mode 5 gets the shared-users banner in JP only;
     * isAllCalls is true only for mode 0. The title follows the mode: 0 and 2 "all", 1
     * "following", 5 "shared group", and any other mode gets 0. In mode 5 outside JP the section
     * is null while its title is still passed.
     */
    private val timelineAdapter by fastLazy {
        val isAllCalls = mode == 0
        val callSection = when (mode) {
            0, 1, 2 -> callAdapter
            5 -> if (config.country == HimabuConfig.Country.JP) sharedUsersAdapter else null
            else -> null
        }
        val callSectionTitle = when (mode) {
            0 -> R.string.call_list_title_all
            1 -> R.string.call_list_title_following
            2 -> R.string.call_list_title_all
            5 -> R.string.common_members_shared_group
            else -> 0
        }
        PostBannerAdapter(
            adItemLoader,
            get(),
            get(),
            get(),
            lifecycle,
            navigator,
            get(),
            get(),
            get(),
            postReplyInfoViewHolder,
            get(),
            callSection,
            callSectionTitle,
            presenter,
            isAllCalls,
            ::onFirstPostPromoteBannerClick,
            presenter::isPostReportedMessageVisible,
            presenter::onPostReportedMessageClick,
            ::onReplyClick,
            ::onRepostClick,
            ::onItemClick,
            ::onCallClick,
            ::onProfileClick,
            ::onLikeClick,
            ::onDeletePinClick,
            ::onShareClick,
            ::onSurveyVoteClick,
            ::onOtherButtonClick,
            ::onPostingResendClick,
            ::onPostingRemoveClick,
            isTimelineMode,
            ::onLikesCountClick
        )
    }

    override val itemDecorations: List<RecyclerView.ItemDecoration> = emptyList()

    /**
     * Choice is fixed on first access; in this class that is onCreate, after the arguments have
     * set featuredPost and mode. A null featured post gives the banner timeline; otherwise the
     * plain post list is used.
     */
    override val adapter: PostAdapter by fastLazy {
        if (featuredPost == null) timelineAdapter else postAdapter
    }

    /**
     * False only for modes 3 and 4; both adapters receive it.
     */
    private val isTimelineMode: Boolean get() = mode != 4 && mode != 3

    private val isCallTimeline: Boolean get() = TimelineContract.Mode.isCallTimeline(mode)

    /**
     * True only for a logged-in user without VIP in mode 2 or 8; a logged-out user never sees the
     * VIP placeholder.
     */
    private val isVipTimeline: Boolean
        get() {
            val user = account.currentUser
            return user != null && !user.vip && (mode == 2 || mode == 8)
        }

    /**
     * Mode 3 with no featured post is treated as a conversation whose post is gone.
     */
    protected open val isPostDeleted: Boolean get() = mode == 3 && featuredPost == null

    /**
     * The first matching case wins, so the VIP placeholder takes precedence over the deleted-post
     * and call texts; this title, the message and the icon test the same cases in the same order.
     */
    override val emptyTitle: String get() {
        return when {
            isVipTimeline -> getString(R.string.vip_timeline_placeholder_title)
            isPostDeleted -> getString(R.string.post_deleted)
            isCallTimeline -> getString(R.string.call_timeline_empty_title)
            mode == 5 -> getString(R.string.group_timeline_empty_title)
            else -> ""
        }
    }

    override val emptyMessage: String get() {
        return when {
            isVipTimeline -> getString(R.string.vip_timeline_placeholder_message)
            isPostDeleted -> ""
            isCallTimeline -> getString(R.string.call_timeline_empty_description)
            mode == 5 -> getString(R.string.group_timeline_empty_description)
            else -> ""
        }
    }

    /**
     * Mode 5 has a title and message but no icon case, so it falls through to 0.
     */
    override val emptyIconRes: Int get() {
        return when {
            isVipTimeline -> R.drawable.img_vip_crown
            isPostDeleted -> R.drawable.img_empty_post_deleted
            isCallTimeline -> R.drawable.img_empty_call_timeline
            else -> 0
        }
    }

    override val alwaysRefreshOnResume: Boolean get() = showPlaceholder

    override val pinnedPost: Post? get() = adapter.pinnedPost

    /**
     * Also hides the custom empty view, since the base class only handles its own views.
     */
    override fun showContent() {
        super.showContent()
        emptyView?.let { it.setVisible(false) }
    }

    /**
     * Only mode 1 has a custom empty view, so every other mode falls back to the base empty state.
     */
    override fun showEmptyState() {
        if (emptyView != null) {
            emptyView!!.visibility = View.VISIBLE
        } else {
            super.showEmptyState()
        }
    }

    /**
     * notifyDataSetChanged rebinds the call rows, which fires onBindCallUserBindingView so the
     * pending tooltip can attach to a bound view.
     */
    fun requestCallTooltip() {
        tooltipPending = true
        callAdapter.notifyDataSetChanged()
    }

    open fun onCreateCallClick() {
        presenter.createCall(requireContext(), group?.id)
    }

    /**
     * Skips views that are already hidden; the view is set to GONE right after the shrink
     * animation starts.
     */
    override fun hideNewPostPopup() {
        popupView?.let {
            if (it.isShown) {
                it.startAnimation(PostAnimations.createShrinkOutAnimation())
                it.visibility = View.GONE
            }
        }
    }

    open fun onCreatePostClick() {
        withGroup {
            presenter.createPost(requireContext(), group?.id)
        }
    }

    /**
     * Only RESULT_OK results are handled, and each handled request code leads to its own
     * follow-up.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // The reported post goes into the local block list and the list reloads at once;
            // needsRefresh then makes the next onResume, which Android runs after this callback,
            // offer a block dialog.
            if (requestCode == RequestCode.REPORT_POST.code) {
                reportedPost?.let {
                    prefs.localPostBlockList = prefs.localPostBlockList + it.id
                    refreshData(false)
                    needsRefresh = true
                }
            } else if (requestCode == RequestCode.POST_CREATE.code) {
                // A created call post is joined by its creator; any other post is handed to
                // postManager to send.
                if (data != null && data.hasExtra("request_post")) {
                    val post = JsonParser.fromJson(data.getStringExtra("request_post"), Post::class.java)
                    if (post.conferenceCall != null) {
                        activity?.let {
                            presenter.onCallClick(it, post)
                        }
                    } else {
                        postManager.sendPost(post, false)
                    }
                }
            } else if (requestCode == RequestCode.FIRST_POST_PROMOTE.code) {
                // Redraws every row once the first-post promotion screen returns OK.
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for onCreateOptionsMenu to run and add the sort items.
        setHasOptionsMenu(true)

        // Registers for RefreshEvent; onDestroy unregisters, so events are delivered only between
        // onCreate and onDestroy.
        de.greenrobot.event.EventBus.getDefault().register(this)

        // The arguments are read before adapter is first touched at adapter.group, because that
        // lazy choice depends on featuredPost and mode.
        arguments?.getString("post")?.let {
            featuredPost = Post().fromJson(it)
        }
        arguments?.let {
            mode = it.getInt("mode", 0)
        }
        arguments?.getString("user")?.let {
            user = User().fromJson(it)
            // Compared once here; later account changes do not recompute this flag.
            isOwnTimeline = user == account.currentUser
        }
        arguments?.getString("group")?.let {
            group = Group().fromJson(it)
        }
        arguments?.let {
            setSwipeEnabled(it.getBoolean("refresh_enable", true))
        }
        if (mode == 3) {
            requireActivity().setTitle(R.string.common_conversation)
        }
        adapter.group = group

        // Login and logout are both reduced to Unit so that either one reloads the list; stream
        // errors are ignored.
        addDisposable(
            account.loginEvents.map { Unit }.mergeWith(account.logoutEvents.map { Unit })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(Consumer<Unit> { onAccountChanged() }, Consumer<Throwable> { })
        )
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Mode 3 gets the conversation order item and call timelines get the call order item;
        // other modes add nothing beyond the base menu.
        if (mode == 3) {
            addSortMenuItem(menu)
        } else if (isCallTimeline) {
            addCallSortMenuItem(menu)
        }
    }

    /**
     * The post-event subscription lives until the fragment is destroyed, not just its view;
     * onViewCreated disposes any earlier one before subscribing again.
     */
    override fun onDestroy() {
        super.onDestroy()

        de.greenrobot.event.EventBus.getDefault().unregister(this)

        postEventDisposable?.dispose()
        postEventDisposable = null
    }

    /**
     * The greenrobot EventBus delivers to this method name on the main thread; it does nothing
     * without a view and refreshes only in modes 1 and 7.
     */
    fun onEventMainThread(event: RefreshEvent) {
        if (view == null) return

        if (mode == 1 || mode == 7) {
            refreshData(false)
        }
    }

    override fun onPause() {
        super.onPause()
        disposeRefresh()
    }

    /**
     * Runs the pending report follow-up first, then syncs the call order with prefs, then starts
     * polling again.
     */
    override fun onResume() {
        super.onResume()
        if (needsRefresh) {
            onReturnFromReport()
        }
        applyCallSortOrder()
        startRefreshTimer()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = view.context
        postEventDisposable?.dispose()
        // Queued and Sent posts are applied only when isPostInCurrentScope accepts their group; a
        // queued post becomes a pending row and a sent post is inserted at the top. Retried,
        // Failed and Removed events update or drop the row whatever its scope. Errors are ignored.
        postEventDisposable = postManager.events
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(
                Consumer<PostManager.PostEvent> { event ->
                    val post = event.post
                    when (event) {
                        is PostManager.PostEvent.PostQueued -> {
                            if (isPostInCurrentScope(post.groupId)) {
                                adapter.addPendingPost(post)
                            }
                        }
                        is PostManager.PostEvent.PostRetried,
                        is PostManager.PostEvent.PostFailed -> adapter.updateFailedPost(post)
                        is PostManager.PostEvent.PostRemoved -> adapter.removePost(post)
                        is PostManager.PostEvent.PostSent -> {
                            if (isPostInCurrentScope(post.groupId)) {
                                insertPosts(listOf(post))
                            }
                        }
                    }
                },
                Consumer<Throwable> { }
            )
        // Mode 1 gets action tiles for the empty state; modes 1 and 5 get the new-posts popup;
        // mode 5 is seeded with an empty shared-users list so the share button appears before the
        // fetch.
        if (mode == 1) {
            addEmptyView(context)
        }
        if (mode == 1 || mode == 5) {
            setupPopup()
        }
        if (mode == 5) {
            snsSharedUsers = emptyList()
        }
        // A deleted conversation shows its empty state at once, without waiting for a load.
        if (isPostDeleted) {
            showEmptyState()
        }

        // The adapter's focusTracker follows scrolling on the same list used by insertPosts and
        // setupPopup.
        view.findViewById<RecyclerView>(com.zalvaza.himabu.R.id.recycleView).addOnScrollListener(adapter.focusTracker)
    }

    protected fun showPostDialog(post: Post) {
        withGroup {
            presenter.showPostDialog(requireActivity(), post, false)
        }
    }

    fun onProfileClick(user: User) {
        withGroup {
            presenter.onUserClick(requireContext(), user.id)
        }
    }

    /**
     * The footer exists only when there are calls; for example, 3 posts give no header, 3 call
     * rows and 1 "show more" row, while an empty list gives nothing.
     */
    override fun showCalls(posts: List<Post>) {
        callPosts = posts
        val footer = if (posts.isNotEmpty()) listOf(BannerShowMoreDelegate.BannerShowMoreItem()) else emptyList()
        callAdapter.submit(SectionBinding(emptyList(), posts, footer))
    }

    override fun showConversation(post: Post) {
        activity?.let {
            presenter.openConversation(it, post, false)
        }
    }

    /**
     * Same call as showConversation except for the final true flag, which marks this as a reply.
     */
    fun onReplyClick(post: Post) {
        withGroup {
            activity?.let {
                presenter.openConversation(it, post, true)
            }
        }
    }

    /**
     * Row taps are ignored in mode 3, where the conversation is already open.
     */
    fun onItemClick(post: Post) {
        withGroup {
            if (mode != 3) {
                presenter.onPostClick(requireContext(), post)
            }
        }
    }

    protected fun onPostUserClick(post: Post) {
        presenter.onProfileClick(requireContext(), post)
    }

    protected fun onPostImageClick(post: Post) {
        presenter.openImages(requireContext(), post)
    }

    fun onLikeClick(post: Post, holder: PostItemViewHolder) {
        withGroup {
            presenter.onLikeClick(requireContext(), post, holder)
        }
    }

    protected fun onLikesCountClick(post: Post) {
        withGroup {
            presenter.showLikes(requireContext(), post)
        }
    }

    /**
     * Unlike the other click handlers, the pin, resend and remove handlers below skip the
     * membership check.
     */
    fun onRepostClick(post: Post) = withGroup { presenter.onRepostClick(requireContext(), post) }
    fun onCallClick(post: Post) = withGroup { presenter.onCallClick(requireContext(), post) }
    fun onShareClick(post: Post) = withGroup { presenter.onShareClick(requireContext(), post) }
    fun onDeletePinClick() = presenter.onDeletePinClick(requireContext())
    fun onPostingResendClick(post: Post) = presenter.onResendClick(post)
    fun onPostingRemoveClick(post: Post) = postManager.removePost(post)

    // A call picked in the call list dialog is joined.
    override fun onPostSelected(post: Post) = presenter.onPostSelected(post)

    protected fun onMediaClick(post: Post, holder: PostItemViewHolder) {
        withGroup {
            presenter.onPostItemClick(requireContext(), post, holder)
        }
    }

    fun onSurveyVoteClick(view: SurveyView, survey: Survey, choiceId: Long) {
        withGroup {
            presenter.onSurveyChoice(requireContext(), view, survey, choiceId)
        }
    }

    /**
     * The list depends on group membership, authorship and role. In a group, a moderator viewing a
     * plain member's post gets block, report, chat, share in JP, copy, remove, ban and pin. An
     * owner also gets add-moderator, but only when the author has a role. Posts by owners or
     * moderators cannot be removed or banned through this menu. Outside a group, your own post
     * gets share, copy, pin and remove; any other post gets block, report, chat, share and copy.
     */
    fun onOtherButtonClick(post: Post) {
        withGroup {
            selectedPost = post
            val actions = ArrayList<ActionType>()
            val me = account.currentUser
            val group = group
            val isMine = post.user == me
            val canShare = config.country == HimabuConfig.Country.JP
            if (group != null && me != null) {
                val myRole = group.getRole(me)
                val author = post.user
                val authorRole = if (author != null) group.getRole(author) else null
                if (isMine) {
                    if (canShare) {
                        actions.add(ActionType.POST_SHARE)
                    }
                    actions.add(ActionType.POST_COPY)
                    actions.add(ActionType.POST_REMOVE)
                } else {
                    actions.add(ActionType.POST_BLOCK)
                    actions.add(ActionType.POST_REPORT)
                    actions.add(ActionType.POST_CHAT)
                    if (canShare) {
                        actions.add(ActionType.POST_SHARE)
                    }
                    actions.add(ActionType.POST_COPY)
                    if ((myRole.isOwner || myRole.isModerator) &&
                        (authorRole == null || !authorRole.isOwner && !authorRole.isModerator)
                    ) {
                        actions.add(ActionType.POST_REMOVE)
                        actions.add(ActionType.GROUP_MEMBER_BAN)
                        if (myRole.isOwner && authorRole != null && !authorRole.isModerator) {
                            actions.add(ActionType.GROUP_MEMBER_ADD_MODERATOR)
                        }
                    }
                }
                if (myRole.isOwner || myRole.isModerator) {
                    actions.add(ActionType.POST_PIN)
                }
            } else if (isMine) {
                if (canShare) {
                    actions.add(ActionType.POST_SHARE)
                }
                actions.add(ActionType.POST_COPY)
                actions.add(ActionType.POST_PIN)
                actions.add(ActionType.POST_REMOVE)
            } else {
                actions.add(ActionType.POST_BLOCK)
                actions.add(ActionType.POST_REPORT)
                actions.add(ActionType.POST_CHAT)
                if (canShare) {
                    actions.add(ActionType.POST_SHARE)
                }
                actions.add(ActionType.POST_COPY)
            }
            showPostMenuDialog(actions)
        }
    }

    /**
     * The adapter keeps its own group reference, so both must change together.
     */
    override fun updateGroup(group: Group) {
        this.group = group
        adapter.group = group
    }

    /**
     * Only the first page of mode 5 also refetches the users who shared the group.
     */
    override fun loadPage(page: Int) {
        presenter.loadPage(page)
        if (page == 0 && mode == 5) {
            fetchSnsSharedUsers()
        }
    }

    override fun showVipPlaceholder() {
        showEmptyState()
        showEmptyAction(
            R.string.vip_become_vip,
            R.color.button_bg_yellow,
            R.color.text_brown_on_yellow,
            navigator::openVip
        )
    }

    /**
     * Appends, then redraws every row.
     */
    override fun addPosts(posts: List<Post>) {
        adapter.addPosts(posts)
        adapter.notifyDataSetChanged()
    }

    /**
     * Any previous timer is disposed first, so at most one runs. It starts only for a logged-in
     * user in mode 1 or 5, and the first check comes 60 seconds after the start.
     */
    override fun startRefreshTimer() {
        disposeRefresh()
        if (account.currentUser != null && (mode == 1 || mode == 5)) {
            refreshDisposable = Observable.interval(60L, TimeUnit.SECONDS)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(Consumer<Long> { presenter.checkNewPosts() }, Consumer<Throwable> { })
        }
    }

    override fun removePost(post: Post) {
        adapter.removePost(post)
    }

    /**
     * Every case acts on selectedPost from the menu; when it or the group is null, the return
     * leaves the whole method and nothing happens.
     */
    override fun onActionSelected(actionType: ActionType) {
        when (actionType) {
            ActionType.POST_BLOCK -> {
                selectedPost?.let {
                    presenter.onBlockClick(requireContext(), it)
                }
            }

            ActionType.POST_REPORT -> {
                val post = selectedPost ?: return
                // Kept for onActivityResult, which blocks this post locally once the report screen
                // returns OK.
                reportedPost = post
                presenter.onReportClick(requireContext(), post)
            }

            ActionType.POST_CHAT -> {
                presenter.onChatClick(requireContext(), selectedPost ?: return)
            }

            ActionType.POST_SHARE -> {
                presenter.onShareClick(requireContext(), selectedPost ?: return)
            }

            ActionType.POST_COPY -> {
                presenter.onCopyClick(requireContext(), selectedPost ?: return)
            }

            ActionType.POST_REMOVE -> {
                presenter.onDeleteClick(requireContext(), selectedPost ?: return)
            }

            ActionType.GROUP_MEMBER_BAN -> {
                val group = group ?: return
                val user = selectedPost?.user ?: return
                // Reloads the list only through the callback the ban alert receives.
                dialogs.showBanGroupAlert(groupInteractor, group, user) { refreshData(false) }
            }

            ActionType.GROUP_MEMBER_ADD_MODERATOR -> {
                val group = group ?: return
                val user = selectedPost?.user ?: return
                // Reloads on success; any failure is shown as an add-moderator error.
                addDisposable(
                    groupInteractor.addGroupModerators(group, listOf(user))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(
                            Action { refreshData(false) },
                            Consumer<Throwable> { showErrorDialog(it, ErrorAction.AddToGroupModerator) }
                        )
                )
            }

            ActionType.POST_PIN -> {
                val post = selectedPost ?: return
                presenter.onPinClick(requireContext(), post.id, group?.id)
            }

            else -> {
            }
        }
    }

    /**
     * Skipped when the view is gone, because the dialog is built on requireContext.
     */
    override fun showMessage(message: String) {
        if (view == null) return

        val builder = androidx.appcompat.app.AlertDialog.Builder(requireContext())
        builder.setMessage(message)
        builder.setPositiveButton(R.string.common_got_it, null)
        builder.show()
    }

    /**
     * The order is cleared list, pinned post, pending posts, then loaded posts; for example, a
     * pinned post, 2 pending and 20 loaded give 23 rows. The scope check uses the first loaded
     * post's group, so an empty list checks the null group. In mode 4 the header count is 1 with a
     * pinned post and 0 without.
     */
    override fun showPosts(posts: List<Post>, pinned: Post?) {
        adapter.clear()
        if (pinned != null) {
            pinned.isPinned = true
            adapter.posts.add(0, pinned)
            if (mode == 4) {
                adapter.updateHeaderCount(1)
            }
        } else if (mode == 4) {
            adapter.updateHeaderCount(0)
        }

        val groupId = posts.firstOrNull()?.groupId
        if (isPostInCurrentScope(groupId)) {
            // The adapter's pending list is replaced by postManager's posts for that group before
            // they are added as rows.
            adapter.pendingPosts = postManager.getPostsByGroup(groupId).toMutableList()
            adapter.addPosts(adapter.pendingPosts)
        }

        adapter.addPosts(posts)
        adapter.notifyDataSetChanged()
    }

    /**
     * The reload flag is stored even when the popup is already visible or missing.
     */
    override fun showNewPostPopup(reload: Boolean) {
        reloadOnPopupClick = reload
        popupView?.let {
            if (!it.isShown) {
                it.visibility = View.VISIBLE
                it.startAnimation(PostAnimations.createGrowInAnimation())
            }
        }
    }

    override fun showGroupDialog(group: Group) {
        val baseActivity = activity as BaseActivity
        GroupJoinRequestDialog(baseActivity, groupInteractor, group) { }.show()
    }

    /**
     * New posts go after the pinned post and the pending posts. For example, 2 pending posts plus
     * a pinned post give an offset of 3; inserting 5 with the first visible row at 10 and a header
     * scrolls to 10 + 3 + 5 + 1 = 19.
     */
    override fun insertPosts(posts: List<Post>, keepPosition: Boolean) {
        val recycleView = view!!.findViewById<RecyclerView>(com.zalvaza.himabu.R.id.recycleView)
        val manager = recycleView.layoutManager as LinearLayoutManager
        val firstVisible = manager.findFirstVisibleItemPosition()
        val offset = adapter.pendingPosts.size + (if (adapter.pinnedPost != null) 1 else 0)
        adapter.insertPosts(offset, posts)
        if (keepPosition) {
            manager.scrollToPositionWithOffset(firstVisible + offset + posts.size + (if (adapter.hasHeader) 1 else 0), 0)
        }
    }

    /**
     * The flag is cleared first so the block dialog is offered only once; it targets the author of
     * selectedPost, the post that was reported.
     */
    private fun onReturnFromReport() {
        needsRefresh = false
        val user = selectedPost?.user ?: return
        (activity as? BaseActivity)?.showBlockDialog(user.id) { refreshData(false) }
    }

    private fun onNewPostPopupClick() {
        scrollToTop()
        if (reloadOnPopupClick) {
            refreshData(false)
        }
    }

    /**
     * Runs only in JP and only for Twitter shares. The assignment resubmits the share section, and
     * errors are ignored.
     */
    fun fetchSnsSharedUsers() {
        if (config.country != HimabuConfig.Country.JP) {
            return
        }
        addDisposable(
            userInteractor.getSocialSharedUsers(SnsApp.TWITTER, group?.id)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(Consumer<List<UserWrapper>> { snsSharedUsers = it }, Consumer<Throwable> { })
        )
    }

    private fun callSortOrder(): CallSortOrder {
        return if (presenter.popularOrder) CallSortOrder.POPULAR else CallSortOrder.LATEST
    }

    private fun conversationSortOrder(): ConversationSortOrder {
        return if (isOldestFirst) ConversationSortOrder.OLDEST else ConversationSortOrder.LATEST
    }

    fun onFirstPostPromoteBannerClick() {
        presenter.onFirstPostPromoteBannerClick(requireContext())
    }

    /**
     * Ignored without a view. On one's own profile timeline (mode 4) the shown user switches to
     * the new account before reloading.
     */
    private fun onAccountChanged() {
        if (view == null) return
        if (mode == 4 && isOwnTimeline) {
            user = account.currentUser
        }
        refreshData(false)
    }

    /**
     * Maps modes 0 and 2 to their own call timeline types; every other mode opens type 0.
     */
    fun openCallTimelineActivity() {
        val type = when (mode) {
            0 -> 1
            2 -> 2
            else -> 0
        }
        navigator.openCallTimeline(type)
    }

    /**
     * Reloads only when the saved preference differs from the presenter's order, for example after
     * it was changed on another screen; the menu is rebuilt so its icon matches.
     */
    private fun applyCallSortOrder() {
        if (!isCallTimeline) return
        val popular = prefs.isCallTimelineSortedByPopularity
        if (popular == presenter.popularOrder) return
        presenter.popularOrder = popular
        refreshData(false)
        requireActivity().invalidateOptionsMenu()
    }

    /**
     * The popup starts hidden and is added to the root layout. A scroll listener hides it whenever
     * the list is back at offset 0, the very top.
     */
    private fun setupPopup() {
        val popup = View.inflate(context, R.layout.part_post_new_post_popup, null)
        popup.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        popup.visibility = View.GONE
        popup.setOnThrottledClickListener { onNewPostPopupClick() }
        popupView = popup
        view!!.findViewById<ConstraintLayout>(com.zalvaza.himabu.R.id.rootView).addView(popupView)

        view!!.findViewById<RecyclerView>(com.zalvaza.himabu.R.id.recycleView).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                if (view!!.findViewById<RecyclerView>(com.zalvaza.himabu.R.id.recycleView)
                        .computeVerticalScrollOffset() == 0
                ) {
                    hideNewPostPopup()
                }
            }
        })
    }

    private fun disposeRefresh() {
        refreshDisposable?.dispose()
        refreshDisposable = null
    }

    /**
     * Posts are found by equality in callPosts; a post that is not in the list opens nothing.
     */
    fun showCallListDialog(post: Post) {
        val index = callPosts.indexOf(post)
        if (index != -1) {
            presenter.showPostsDialog(childFragmentManager, callPosts, index)
        }
    }

    // Runs the action directly, or only once the user may act in the current group.
    private fun withGroup(block: () -> Unit) {
        // The fallback block runs when the action is not allowed; it offers the join dialog only
        // inside GroupActivity.
        if (group != null) {
            runIfJoined(requireContext(), group!!, block) {
                if (context is GroupActivity) showGroupDialog(group!!)
            }
        } else {
            block()
        }
    }

    /**
     * Changes the order, reloads, and rebuilds the menu so the sort icon follows.
     */
    private fun changeConversationOrder(oldest: Boolean) {
        isOldestFirst = oldest
        refreshData(false)
        requireActivity().invalidateOptionsMenu()
    }

    private fun showPostMenuDialog(actions: List<ActionType>) {
        BottomSheetMenuDialog.showInFragment(this, actions)
    }

    /**
     * The preference is saved first and the presenter reads it back, so the next
     * applyCallSortOrder finds them equal and does not reload twice.
     */
    private fun changeCallOrder(isLatest: Boolean) {
        prefs.isCallTimelineSortedByPopularity = !isLatest
        presenter.popularOrder = prefs.isCallTimelineSortedByPopularity
        refreshData(false)
        requireActivity().invalidateOptionsMenu()
    }

    // Whether a post of the given group belongs to what this timeline shows.
    private fun isPostInCurrentScope(groupId: Long?): Boolean {
        // For example, in mode 5 with group id 7, a post in group 7 is in scope and a groupless
        // post is not. Modes 2 and 8 accept only VIP users, and other modes compare against the
        // featured post's group, so two null groups match.
        return when (mode) {
            2, 8 -> {
                val user = account.currentUser
                user != null && user.vip && groupId == featuredPost?.groupId
            }
            4 -> isOwnTimeline && groupId == null
            5 -> groupId == group?.id
            else -> groupId == featuredPost?.groupId
        }
    }

    /**
     * Only the first call row bound after requestCallTooltip gets the tooltip.
     */
    fun onBindCallUserBindingView(view: View) {
        if (tooltipPending) {
            tooltips.show(view, TooltipHelper.Tooltip.CallTimelineTooltip)
            tooltipPending = false
        }
    }

    /**
     * The dialog preselects the current order; the chosen index maps back to the enum, and only
     * OLDEST turns oldest-first on.
     */
    private fun addSortMenuItem(menu: Menu) {
        val title = getString(R.string.common_change_ordering)
        val item = menu.addMenuItem(title, MenuItem.SHOW_AS_ACTION_ALWAYS) {
            val orders = ConversationSortOrder.values()
            val current = conversationSortOrder()
            val choices = orders.map { getString(it.labelRes) }
            addDisposable(
                SingleChoiceDialog.showSingleChoiceDialog(
                    requireContext(),
                    R.string.common_change_ordering,
                    choices,
                    orders.indexOf(current)
                ).subscribe(Consumer<Int> { changeConversationOrder(orders[it] == ConversationSortOrder.OLDEST) })
            )
        }
        item.setIcon(requireContext().getTintedDrawable(conversationSortOrder().iconRes, R.color.ic_1))
    }

    /**
     * Same pattern as the conversation sort; choosing LATEST turns popularity order off and any
     * other choice turns it on.
     */
    private fun addCallSortMenuItem(menu: Menu) {
        val title = getString(R.string.common_change_ordering)
        val item = menu.addMenuItem(title, MenuItem.SHOW_AS_ACTION_ALWAYS) {
            val orders = CallSortOrder.values()
            val current = callSortOrder()
            val choices = orders.map { getString(it.labelRes) }
            addDisposable(
                SingleChoiceDialog.showSingleChoiceDialog(
                    requireContext(),
                    R.string.common_change_ordering,
                    choices,
                    orders.indexOf(current)
                ).subscribe(Consumer<Int> { changeCallOrder(orders[it] == CallSortOrder.LATEST) })
            )
        }
        item.setIcon(requireContext().getTintedDrawable(callSortOrder().iconRes, R.color.ic_1))
    }

    /**
     * Does nothing without a group. The hosting activity is cast to SnsLoginActivity, and the
     * shared users are refetched through the callback after sharing.
     */
    fun onSnsShareButtonClick(binding: CooldownActionDelegate) {
        val group = group ?: return
        withGroup {
            snsShare.shareWithCooldown(
                activity as SnsLoginActivity,
                GroupShareContent(group),
                binding,
                ::fetchSnsSharedUsers
            )
        }
    }

    /**
     * Wrappers without a user open nothing.
     */
    fun onSnsSharedUserClick(wrapper: UserWrapper) {
        wrapper.user?.let {
            navigator.openUserProfile(it)
        }
    }

    /**
     * Builds two tappable tiles, one opening recommended follows and one opening search. The view
     * starts INVISIBLE inside layoutEmpty and the base empty views are hidden, so showEmptyState
     * later reveals only this view.
     */
    private fun addEmptyView(context: Context) {
        emptyView = View.inflate(context, R.layout.part_empty_list_action, null)
        val actionView = emptyView
        if (actionView != null) {
            val imageView1 = actionView.findViewById<ImageView>(R.id.actionImageView1)
            imageView1.setImageResource(R.drawable.img_empty_action_following_timeline1)
            imageView1.setOnThrottledClickListener {
                RecommendedFollowDialog.newInstance().show(childFragmentManager, "recommend_follow_dialog")
            }
            val imageView2 = actionView.findViewById<ImageView>(R.id.actionImageView2)
            imageView2.setImageResource(R.drawable.img_empty_action_following_timeline2)
            imageView2.setOnClickAction(navigator::openSearch)

            actionView.findViewById<TextView>(R.id.actionTitle1).text =
                getString(R.string.common_select_from_recommend)
            actionView.findViewById<TextView>(R.id.actionTitle2).text =
                getString(R.string.common_select_from_same_school_grade)
            actionView.visibility = View.INVISIBLE
            view!!.findViewById<FrameLayout>(com.zalvaza.himabu.R.id.layoutEmpty).addView(actionView)
            setEmptyViewsVisible(false)
        }
    }

    companion object {
        /**
         * Only non-null objects are stored as JSON, while mode and refresh_enable are always
         * stored; the keys match the ones onCreate reads.
         */
        fun newInstance(
            post: Post?,
            mode: Int,
            user: User? = null,
            group: Group? = null,
            refreshEnable: Boolean = true
        ): TimelineFragment {
            val fragment = TimelineFragment()
            val args = Bundle()
            if (post != null) {
                args.putString("post", post.toJson())
            }
            if (user != null) {
                args.putString("user", user.toJson())
            }
            if (group != null) {
                args.putString("group", group.toJson())
            }
            args.putInt("mode", mode)
            args.putBoolean("refresh_enable", refreshEnable)
            fragment.arguments = args
            return fragment
        }
    }
}
