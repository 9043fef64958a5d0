/*
 * Binds one feed post into a RecyclerView row. It fills the header (name, time, avatar, and a
 * status line coloured by school type and suffixed with a group role), the like, reply and repost
 * counts with their handlers, and a type-specific content area built by adding child views to
 * viewPostContent. setPostContext has to run before bindItem, because ownership, pin removal, the
 * role suffix and the reply connector lines all read the viewer, group and neighbouring posts it
 * stores. Video, YouTube and call views are registered as lifecycle observers when bound, and
 * onViewDetached destroys or unregisters them and empties the content area. onViewAttached rebinds
 * the row whenever it finds that area empty.
 */
package com.zalvaza.himabu.post.viewholder

import android.animation.ObjectAnimator
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.airbnb.lottie.LottieAnimationView
import com.google.android.exoplayer2.upstream.DataSource
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.base.BindableViewHolder
import com.zalvaza.himabu.navigation.Navigator
import com.zalvaza.himabu.ui.viewholder.AnimatedProfileIconHolder
import com.zalvaza.himabu.format.buildUserStatus
import com.zalvaza.himabu.format.getColor
import com.zalvaza.himabu.format.nameAndBadge
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.model.Survey
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.post.PostManager
import com.zalvaza.himabu.post.customview.FirstPostItemView
import com.zalvaza.himabu.post.customview.PostImageGridView
import com.zalvaza.himabu.post.customview.PostItemCallView
import com.zalvaza.himabu.post.customview.PostItemRepostView
import com.zalvaza.himabu.post.customview.PostShareGroupView
import com.zalvaza.himabu.post.customview.PostTextStyler
import com.zalvaza.himabu.post.customview.SurveyView
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.util.FragmentArgs
import com.zalvaza.himabu.util.loadUserAvatar
import com.zalvaza.himabu.video.EditorState
import com.zalvaza.himabu.youtube.YoutubeRepository
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import jp.bralevio.android.utils.view.dpToPx
import com.zalvaza.himabu.util.isDarkMode
import jp.bralevio.android.utils.view.color as getColor
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.lazyNone
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import app.imageloader.drawable.RoundedBackgroundDrawable as RoundedRectDrawable
import app.qr.util.TimeFormat

/**
 * parent and R.layout.item_post go to the base holder. focusedPostIdChanges is passed to the
 * holders for the post's own video and YouTube content, but repost holders get null. isReported
 * decides whether any content views are built at all. Every user action is forwarded to one of the
 * callbacks, and onLikesCountClick defaults to doing nothing.
 */
class PostItemViewHolder(
    parent: ViewGroup,
    private val focusedPostIdChanges: Observable<Long>,
    private val youtube: YoutubeRepository,
    private val lifecycle: Lifecycle,
    private val navigator: Navigator,
    private val schoolSystem: SchoolTypeConfig,
    private val videoDataSourceFactory: DataSource.Factory,
    private val postManager: PostManager,
    private val postReplyInfoViewHolder: ReplyInfoPopup,
    private val prefs: AppPreferences,
    private val videoPlayback: EditorState,
    private val isReported: (Post) -> Boolean,
    private val onReportedClick: (Post) -> Unit,
    private val onReplyClick: (Post) -> Unit,
    private val onRepostClick: (Post) -> Unit,
    private val onItemClick: (Post) -> Unit,
    private val onCallClick: (Post) -> Unit,
    private val onProfileClick: (User) -> Unit,
    private val onLikeClick: (Post, PostItemViewHolder) -> Unit,
    private val onShareClick: (Post) -> Unit,
    private val onDeletePinClick: () -> Unit,
    private val onSurveyVoteClick: (SurveyView, Survey, Long) -> Unit,
    private val onOtherButtonClick: (Post) -> Unit,
    private val onPostingResendClick: (Post) -> Unit,
    private val onPostingRemoveClick: (Post) -> Unit,
    private val onLikesCountClick: (Post) -> Unit = {}
) : BindableViewHolder<Post>(R.layout.item_post, parent), SurveyView.Callback {

    // Holders for the post's own video and YouTube content. They are created during bindItem and
    // destroyed and set to null in onViewDetached, so the next bind starts with fresh ones.
    private var videoHolder: PostVideoHolder? = null
    private var youtubeHolder: PostYoutubeHolder? = null
    // Holders created for a repost's embedded media, kept only so onViewDetached can destroy them.
    private var repostVideoHolder: PostVideoHolder? = null
    private var repostYoutubeHolder: PostYoutubeHolder? = null
    // Kept so clearReplyCallView can reset the call view and remove it as a lifecycle observer.
    private var callView: PostItemCallView? = null

    // Created on first use in bindItem around the layoutProfileIcon container at Small size, then
    // reused for every post bound to this row.
    private val animatedProfileIconHolder: AnimatedProfileIconHolder by lazyNone {
        AnimatedProfileIconHolder(
            containerView.findViewById(ViewIdResources.layoutProfileIcon),
            AnimatedProfileIconHolder.IconSize.Small
        )
    }

    // user is the viewing user, compared with the post author for ownership and passed to
    // bindStatus as "me". group is null outside a group. Both are set only by setPostContext.
    private var user: User? = null
    private var group: Group? = null
    private var previousPost: Post? = null
    private var nextPost: Post? = null
    private var isReply = false
    private val disposables = CompositeDisposable()
    // Kept so onViewDetached can cancel a running upload-progress animation.
    private var progressAnimator: ObjectAnimator? = null

    // Setup that does not depend on any post, done once per holder instead of on every bind.
    init {
        containerView.findViewById<TextView>(ViewIdResources.textReported).background =
            RoundedRectDrawable(
                resources,
                R.color.button_bg_light_grey,
                R.color.border,
                strokeWidth = 1f,
                cornerRadius = 8f
            )
        // The heart asset is chosen from the dark-mode state at creation time, so this holder
        // keeps that choice for its whole life.
        containerView.findViewById<LottieAnimationView>(ViewIdResources.viewLikeAnimation)
            .setAnimation(if (itemView.resources.isDarkMode) "heart_dark.json" else "heart.json")
        // Two tint colours are supplied; bindRepostCount drives the image's activated state from
        // post.reposted.
        containerView.findViewById<ImageView>(ViewIdResources.imageRepost)
            .setImageDrawable(
                getTintedDrawable(
                    itemView.context,
                    R.drawable.ic_repost,
                    R.color.ic_3,
                    R.color.ic_blue
                )
            )
        // Reads item when the click happens rather than capturing a post, so this listener, set
        // only once, follows whichever post is currently bound. It does nothing when there is no
        // item or the post has no author.
        containerView.findViewById<ImageView>(ViewIdResources.imageProfileIcon).setOnClickAction {
            item?.user?.let { postUser -> onProfileClick(postUser) }
        }
    }

    // Safe to call repeatedly: it only acts while a call view is held, and it clears the reference
    // afterwards.
    private fun clearReplyCallView() {
        if (callView != null) {
            callView!!.resetCallState()
            lifecycle.removeObserver(callView!!)
            callView = null
        }
    }

    // The item is bound again only when viewPostContent has no children, which is the state
    // onViewDetached leaves behind.
    override fun onViewAttached() {
        videoHolder?.apply {
            detach()
        }
        youtubeHolder?.apply {
            detach()
        }
        // RecyclerView re-attaches a row from its cache without binding it again, after
        // onViewDetached cleared its content: the content is bound again.
        item?.let { if (containerView.findViewById<LinearLayout>(ViewIdResources.viewPostContent).childCount == 0) bindItem(it) }
    }

    // Tears down everything bindItem created so a recycled row carries nothing over. The content
    // views are removed, the media holders are destroyed and nulled, and the call view is
    // unregistered. super runs last.
    override fun onViewDetached() {
        containerView.findViewById<LinearLayout>(ViewIdResources.viewPostContent).removeAllViews()
        videoHolder?.destroy()
        videoHolder = null
        youtubeHolder?.destroy()
        youtubeHolder = null
        repostVideoHolder?.destroy()
        repostVideoHolder = null
        repostYoutubeHolder?.destroy()
        repostYoutubeHolder = null
        clearReplyCallView()
        disposables.dispose()

        // The bar is reset to 0 after cancelling, so a reused row does not show a previous
        // upload's progress.
        progressAnimator?.cancel()
        progressAnimator = null
        containerView.findViewById<ProgressBar>(ViewIdResources.progress).progress = 0

        super.onViewDetached()
    }

    // isOwnPost is false whenever either the author or the viewing user is null. For example,
    // author id 5 and viewer id 5 gives true.
    override fun bindItem(item: Post) {
        val isOwnPost: Boolean =
            (null != item.user && user != null) && item.user!!.id == user!!.id
        // A welcome post is recognised only by exact text equality. Such posts hide their text and
        // get a FirstPostItemView instead.
        val isWelcomePost = item.text == postManager.welcomeTextWithTag
        val isReported = isReported.invoke(item)

        containerView.findViewById<TextView>(ViewIdResources.textName).text = item.user?.nameAndBadge(itemView.context)
        containerView.findViewById<TextView>(ViewIdResources.textTime).text =
            TimeFormat.formatRelative(item.createdAt)
        containerView.findViewById<ImageView>(ViewIdResources.imageProfileIcon).loadUserAvatar(item.user)

        animatedProfileIconHolder.setVip(item.user?.vip == true)

        // Uses the user and group fields, so setPostContext must already have run for this post.
        bindStatus(item.user, user, group)
        bindOtherButton(item)
        bindPinned(item, isOwnPost)
        bindReplyText(item)
        bindReplyCount(item)
        // false shows the final like state without playing the animation; the animated form is for
        // a live tap.
        bindLike(item, false)
        bindRepostCount(item)
        bindReported(item)
        bindReplyLines(item)

        // Styled text is set before the content switch because bindYoutube reads this text back
        // and rewrites it.
        PostTextStyler.apply(
            containerView.findViewById(ViewIdResources.textText),
            item,
            false,
            prefs
        )

        itemView.setOnThrottledClickListener { onItemClick.invoke(item) }

        // Reported posts get no content views at all. A postType not listed in the switch also
        // adds nothing, so its content area ends up GONE.
        if (!isReported) {
            when (item.postType) {
                "image" -> bindAttachment(item, isOwnPost)
                "video" -> bindVideo(item)
                "youtube" -> bindYoutube(item)
                "call" -> {
                    bindCall(item)
                }

                "survey" -> bindAttachment(item, isOwnPost)
                "repost" -> bindRepostView(item)
                "shareable_group" -> bindGroupShareable(item)
            }
            bindWelcomePostView(isWelcomePost, item.user)
        }


        // Decided only after every content binder has run, so an empty container takes no space.
        containerView.findViewById<LinearLayout>(ViewIdResources.viewPostContent).visibility =
            if (containerView.findViewById<LinearLayout>(ViewIdResources.viewPostContent).childCount == 0) GONE else VISIBLE
        // Text is hidden for welcome posts, reported posts, and text that is blank, which includes
        // text left with only whitespace after bindYoutube strips its link.
        containerView.findViewById<TextView>(ViewIdResources.textText).visibility =
            if (isWelcomePost || isReported || containerView.findViewById<TextView>(ViewIdResources.textText).text.isBlank()) GONE else VISIBLE

        // Posts that are still being sent carry a negative id
        val isInPosting = item.id < 0
        // The cover and the posting panel show for every unsent post. The failure panel shows only
        // when the send has also failed.
        containerView.findViewById<View>(ViewIdResources.viewPostingCover).visibility =
            if (isInPosting) VISIBLE else GONE
        containerView.findViewById<RelativeLayout>(ViewIdResources.viewPosting).visibility =
            if (isInPosting) VISIBLE else GONE
        containerView.findViewById<RelativeLayout>(ViewIdResources.viewPostingFail).visibility =
            if (isInPosting && item.isFailToSend) VISIBLE else GONE

        bindProgress(isInPosting, item)
        if (isInPosting) {
            // Swallow clicks while the post is being sent
            containerView.findViewById<View>(ViewIdResources.viewPostingCover).setOnClickAction {}
            containerView.findViewById<RelativeLayout>(ViewIdResources.viewPosting)
                .setOnClickAction {}
            // Resend and remove handlers are attached only while the failure panel is visible.
            if (item.isFailToSend) {
                containerView.findViewById<ImageView>(ViewIdResources.imageResend)
                    .setOnThrottledClickListener { onPostingResendClick.invoke(item) }
                containerView.findViewById<ImageView>(ViewIdResources.imageRemove)
                    .setOnThrottledClickListener { onPostingRemoveClick.invoke(item) }
            }
        }
    }

    // The pin icon and the spacer share one condition, so both appear or vanish together.
    private fun bindPinned(post: Post, isOwnPost: Boolean) {
        containerView.findViewById<ImageView>(ViewIdResources.imagePin).visibility =
            if (post.isPinned) VISIBLE else GONE
        containerView.findViewById<View>(ViewIdResources.viewPinedPostSpace).visibility =
            if (post.isPinned.not()) GONE else VISIBLE
        if (post.isPinned) {
            containerView.findViewById<ImageView>(ViewIdResources.imagePin)
                .setOnThrottledClickListener {
                    // Group and user are read when the click happens, so a later setPostContext
                    // call is reflected.
                    val currentGroup = group
                    val currentUser = user
                    val role = if (currentUser != null && currentGroup != null) currentGroup.getRole(currentUser) else null
                    // Outside a group only the author may unpin; inside a group only the owner or
                    // a moderator may. For example, a group post by a plain member tapped by its
                    // author does nothing, because role is neither owner nor moderator.
                    if ((null == currentGroup && isOwnPost) ||
                        (null != role && role.isOwner) ||
                        (null != role && role.isModerator)
                    ) {
                        onDeletePinClick.invoke()
                    }
                }
        }
    }

    // The other button and a long press anywhere on the row both open the same menu.
    private fun bindOtherButton(post: Post) {
        containerView.findViewById<ImageView>(ViewIdResources.imageOther).setOnThrottledClickListener {
            onOtherButtonClick.invoke(post)
        }
        itemView.setOnLongClickListener {
            onOtherButtonClick.invoke(post)
            // Returning true consumes the long press, so no click follows it.
            true
        }
    }

    // The count is hidden at zero, but the reply area stays clickable.
    private fun bindReplyCount(post: Post) {
        containerView.findViewById<TextView>(ViewIdResources.textReplyCount).also {
            it.visibility = if (post.inReplyToPostCount > 0) VISIBLE else GONE
            it.text = post.inReplyToPostCount.toString()
        }
        containerView.findViewById<LinearLayout>(ViewIdResources.viewReply).setOnThrottledClickListener {
            onReplyClick.invoke(post)
        }
    }

    // Three cases. A post that is not a reply hides both labels. A reply whose parent post or
    // parent author is missing shows textEmptyReply. Otherwise it shows "Re: " and the parent
    // author's nickname.
    private fun bindReplyText(post: Post) {
        val hasReply = post.inReplyTo != null
        val hasUser = post.inReplyToPost?.user != null
        containerView.findViewById<TextView>(ViewIdResources.textReply).visibility =
            if (hasReply && hasUser) VISIBLE else GONE
        containerView.findViewById<TextView>(ViewIdResources.textEmptyReply).visibility =
            if (hasReply && !hasUser) VISIBLE else GONE
        if (!hasReply || !hasUser) {
            return
        }
        // The non-null assertions rely on the early return above.
        var text = "Re: " + post.inReplyToPost!!.user!!.nickname
        post.mentions?.let {
            // Every mention beyond the first is counted as "others". For example, 3 mentions
            // append the string formatted with 2.
            if (it.size > 1) {
                text += itemView.context.getString(R.string.common_with_other_amount_people, it.size - 1)
            }
        }
        containerView.findViewById<TextView>(ViewIdResources.textReply).text = text
        // Passes the tapped label along with the post to the reply popup. This listener is the
        // plain, unthrottled one.
        containerView.findViewById<TextView>(ViewIdResources.textReply).setOnClickListener {
            postReplyInfoViewHolder.showReplyPopup(
                post,
                it
            )
        }
    }

    // Report state is re-queried here rather than taken from bindItem.
    private fun bindReported(post: Post) {
        val isReported = isReported.invoke(post)
        containerView.findViewById<TextView>(ViewIdResources.textReported).visibility =
            if (isReported) VISIBLE else GONE
        containerView.findViewById<TextView>(ViewIdResources.textReported)
            .setOnThrottledClickListener {
                onReportedClick.invoke(post)
                // Rebinds right after the callback so the row reflects whatever the callback
                // changed, including building content once the post no longer counts as reported.
                bindItem(post)
            }
    }

    // Hidden at zero; the icon's activated state shows whether the viewer has reposted.
    private fun bindRepostCount(post: Post) {
        containerView.findViewById<TextView>(ViewIdResources.textRepostCount).also {
            it.visibility = if (post.repostsCount > 0) VISIBLE else GONE
            it.text = post.repostsCount.toString()
        }
        containerView.findViewById<ImageView>(ViewIdResources.imageRepost).isActivated =
            post.reposted
        containerView.findViewById<LinearLayout>(ViewIdResources.viewRepost)
            .setOnThrottledClickListener {
                // For a repost, the shared original is reposted rather than the wrapper. It falls
                // back to the post itself when the original is missing or the type is anything
                // else.
                val postToShare = post.shareable?.post.takeIf { post.postType == "repost"} ?: post
                onRepostClick.invoke(postToShare)
            }
    }

    // Both media holders are built and registered before the embedded post's type is known, and
    // they are stored in the repost fields so onViewDetached destroys them. No focus stream is
    // given to them.
    private fun bindRepostView(post: Post) {
        val videoHolder = PostVideoHolder(
            itemView.context,
            navigator,
            videoPlayback,
            videoDataSourceFactory,
            null
        )
        lifecycle.addObserver(videoHolder)
        repostVideoHolder = videoHolder

        val youtubeHolder = PostYoutubeHolder(
            itemView.context,
            navigator,
            videoPlayback,
            videoDataSourceFactory,
            null,
            youtube
        )
        lifecycle.addObserver(youtubeHolder)
        repostYoutubeHolder = youtubeHolder

        val repostView = PostItemRepostView(itemView.context)
        val repostedPost = post.shareable?.post
        // The embedded post's report state is checked on its own; a missing original counts as not
        // reported.
        val repostIsReported = repostedPost?.let(isReported) ?: false
        repostView.bind(
            lifecycle,
            navigator,
            videoHolder,
            youtubeHolder,
            user,
            repostedPost,
            repostIsReported
        )

        // A repost whose original is missing is still shown but does not react to taps.
        if (null != repostedPost) {
            repostView.setOnThrottledClickListener {
                onShareClick.invoke(post)
            }
        }

        containerView.findViewById<LinearLayout>(ViewIdResources.viewPostContent).addView(repostView)
    }

    private fun bindGroupShareable(post: Post) {
        // A missing group is still handed to setup and the view is still added, but without a tap
        // handler.
        val group = post.shareable?.group

        val view = PostShareGroupView(itemView.context)
        view.setup(group)

        if (group != null) {
            view.setOnThrottledClickListener {
                onShareClick.invoke(post)
            }
        }

        containerView.findViewById<LinearLayout>(ViewIdResources.viewPostContent).addView(view)
    }

    // The container is added before bind, and the holder is registered as an observer last.
    private fun bindVideo(post: Post) {
        videoHolder =
            PostVideoHolder(
                itemView.context,
                navigator,
                videoPlayback,
                videoDataSourceFactory,
                focusedPostIdChanges
            )
        containerView.findViewById<LinearLayout>(ViewIdResources.viewPostContent)
            .addView(videoHolder!!.container)
        videoHolder!!.bind(post)
        lifecycle.addObserver(videoHolder!!)
    }

    // A player is added only when a short link is found; otherwise the styled text stays
    // untouched.
    private fun bindYoutube(post: Post) {
        val shortLink = youtube.findLastShortLink(post.text)

        if (shortLink != null) {
            // Works on the text PostTextStyler already set, first removing the newline-prefixed
            // link, then the video tag for the id parsed from what is left.
            var temp = containerView.findViewById<TextView>(ViewIdResources.textText).text.toString().replace("\n$shortLink", "")
            val postText = youtube.parseAppendedVideoId(temp)
            temp = youtube.removeVideoTag(temp, postText)
            containerView.findViewById<TextView>(ViewIdResources.textText).text = temp

            youtubeHolder =
                PostYoutubeHolder(
                    itemView.context,
                    navigator,
                    videoPlayback,
                    videoDataSourceFactory,
                    focusedPostIdChanges,
                    youtube
                )
            containerView.findViewById<LinearLayout>(ViewIdResources.viewPostContent).addView(youtubeHolder!!.container)
            youtubeHolder!!.bind(post)
            lifecycle.addObserver(youtubeHolder!!)
        }
    }

    // Draws the connectors of a reply thread from the neighbours given to setPostContext. The
    // bottom line links to the previous row when this post replies to it, and the top line links
    // to the next row when that one replies to this post.
    fun bindReplyLines(post: Post) {
        // For example, previous post id 10 and this post inReplyTo 10 inside a reply list makes
        // this true.
        val isPreviousPostIsFirst =
            isReply && previousPost != null && post.inReplyTo == previousPost?.id
        // INVISIBLE rather than GONE keeps the connector's space, so the rows line up either way.
        containerView.findViewById<View>(ViewIdResources.viewReplyBottomLine).visibility =
            if (isPreviousPostIsFirst) VISIBLE else INVISIBLE
        (containerView.findViewById<View>(ViewIdResources.viewCellUnderLine).layoutParams as FrameLayout.LayoutParams)
            .leftMargin =
            if (isPreviousPostIsFirst) itemView.context.dpToPx(72f) else itemView.context.dpToPx(10f)
        // The first row, with no previous post, has no separator.
        containerView.findViewById<View>(ViewIdResources.viewCellUnderLine).visibility =
            if (previousPost != null) VISIBLE else GONE
        val isNextPostHasParent =
            isReply && nextPost != null && nextPost?.inReplyTo == post.id
        containerView.findViewById<View>(ViewIdResources.viewReplyTopLine).visibility =
            if (isNextPostHasParent) VISIBLE else INVISIBLE
    }

    // Serves both image and survey posts: an image grid when there is a thumbnail, then a survey
    // view when there is a survey, so one post can show both.
    private fun bindAttachment(post: Post, isOwnPost: Boolean) {
        if (post.attachmentThumbnail != null) {
            val imageGridView = PostImageGridView(itemView.context)
            imageGridView.bind(navigator, post)
            containerView.findViewById<LinearLayout>(ViewIdResources.viewPostContent).addView(imageGridView)
        }
        post.survey?.let {
            // Marks the author's own survey as voted on the model object before renderSurvey reads
            // it.
            if (isOwnPost) {
                it.voted = true
            }
            val surveyView = SurveyView(itemView.context)
            // 8dp top padding separates the survey from an image grid above it.
            if (post.attachmentThumbnail != null) {
                surveyView.setPadding(0, resources.dpToPx(8F), 0, 0)
            }
            containerView.findViewById<LinearLayout>(ViewIdResources.viewPostContent).addView(surveyView)
            // The callback is set before rendering, so choices are routed to onChoiceSelected.
            surveyView.callback = this
            surveyView.renderSurvey(it)
        }
    }

    // The call view is kept in callView so clearReplyCallView can unregister it. Calls that are
    // missing, full or inactive are still shown, but without a tap handler.
    private fun bindCall(post: Post) {
        val conferenceCall = post.conferenceCall
        val view = PostItemCallView(itemView.context)
        callView = view
        view.bindConference(conferenceCall)

        lifecycle.addObserver(view)

        // Only calls that are running and not full can be joined
        if (conferenceCall != null && !conferenceCall.isFull && conferenceCall.active) {
            view.setOnThrottledClickListener {
                onCallClick.invoke(post)
            }
        }

        containerView.findViewById<LinearLayout>(ViewIdResources.viewPostContent).addView(view)
    }

    // Only image and video posts still uploading, and not failed, show the bar. Any other post
    // hides it.
    private fun bindProgress(isInPosting: Boolean, post: Post) {
        containerView.findViewById<ProgressBar>(ViewIdResources.progress).visibility =
            if (isInPosting &&
                !post.isFailToSend &&
                (post.postType == "image" || post.postType == "video")
            ) {
                VISIBLE
            } else {
                GONE
            }
        if (containerView.findViewById<ProgressBar>(ViewIdResources.progress).visibility == View.VISIBLE) {
            startProgressAnimation()
        }
    }

    // Animates the bar from 0 to 95 over 1000 ms and then stops; nothing here moves it to 100.
    private fun startProgressAnimation() {
        val progress = ObjectAnimator.ofInt(containerView.findViewById<ProgressBar>(ViewIdResources.progress), "progress", 0, 95)
            .setDuration(1_000)
        progress.start()
        progressAnimator = progress
    }

    // The welcome card needs the author for its gender, so without an author nothing is added.
    private fun bindWelcomePostView(
        isWelcomePost: Boolean,
        user: User?
    ) {
        if (isWelcomePost && user != null) {
            val firstPostItemView = FirstPostItemView(itemView.context)
            firstPostItemView.setGender(user.gender())
            containerView.findViewById<LinearLayout>(ViewIdResources.viewPostContent).addView(firstPostItemView)
        }
    }

    // user is the post author and me is the viewer. With no author the status is cleared.
    private fun bindStatus(user: User?, me: User?, group: Group?) {
        if (user == null) {
            containerView.findViewById<TextView>(ViewIdResources.textStatus).text = ""
            return
        }

        val statusText =
            buildUserStatus(
                itemView.resources, me,
                schoolSystem, user.schoolType(), user.schoolGrade(), user.prefecture
            )
        // A role exists only when the row is shown inside a group.
        val role = group?.getRole(user)
        // Owner is checked before moderator, so an owner never gets the moderator label. With no
        // role the suffix is null.
        val statusWithRole: String? = when {
            role?.isOwner == true -> statusText + "・" + itemView.context.getString(
                R.string.group_manager
            )

            role?.isModerator == true -> statusText + "・" + itemView.context.getString(
                R.string.group_moderator
            )

            else -> null
        }

        // Two spans are applied. The school colour covers the status part, and a grey colour
        // covers the role suffix. For example, a 10-character status plus a 3-character role gives
        // 14 characters: school colour over [0,10) and grey over [10,14).
        val spannableString: SpannableString = if (statusWithRole != null) {
            SpannableString(statusWithRole).apply {
                setSpan(
                    ForegroundColorSpan(itemView.context.getColor(com.bralevio.webrtclib.R.color.black25)),
                    statusText.length,
                    statusWithRole.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        } else {
            SpannableString(statusText)
        }
        spannableString.setSpan(
            ForegroundColorSpan(user.schoolType().getColor(itemView.context)),
            0,
            statusText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        containerView.findViewById<TextView>(ViewIdResources.textStatus).text = spannableString
    }

    // Public because onLikeClick receives this holder, letting the caller refresh the like state
    // with animation after a tap.
    fun bindLike(
        post: Post,
        animate: Boolean
    ) {
        if (post.liked) {
            if (animate) {
                containerView.findViewById<LottieAnimationView>(ViewIdResources.viewLikeAnimation).playAnimation()
            } else {
                // Jumps straight to the last frame to show the liked state without playing the
                // animation.
                containerView.findViewById<LottieAnimationView>(ViewIdResources.viewLikeAnimation).progress = 1F
            }
        } else {
            // Cancels any running animation first, then shows the first frame for the unliked
            // state.
            containerView.findViewById<LottieAnimationView>(ViewIdResources.viewLikeAnimation).cancelAnimation()
            containerView.findViewById<LottieAnimationView>(ViewIdResources.viewLikeAnimation).progress = 0F
        }

        containerView.findViewById<TextView>(ViewIdResources.textLikeCount).also {
            it.visibility = if (post.likesCount > 0) VISIBLE else GONE
            it.text = post.likesCount.toString()
            it.setOnThrottledClickListener { onLikesCountClick.invoke(post) }
        }
        containerView.findViewById<LinearLayout>(ViewIdResources.viewLike).setOnThrottledClickListener {
            onLikeClick.invoke(post, this)
        }
    }

    // Forwards the choice together with the survey view, so the caller can update that view.
    override fun onChoiceSelected(
        postItemSurveyView: SurveyView,
        survey: Survey,
        choiceId: Long
    ) {
        onSurveyVoteClick.invoke(postItemSurveyView, survey, choiceId)
    }

    // Only stores context and does no rebinding, so it must be called before bindItem for the
    // values to take effect.
    fun setPostContext(
        isReply: Boolean,
        user: User?,
        group: Group?,
        previousPost: Post?,
        nextPost: Post?
    ) {
        this.isReply = isReply
        this.user = user
        this.group = group
        this.nextPost = nextPost
        this.previousPost = previousPost
    }

}
