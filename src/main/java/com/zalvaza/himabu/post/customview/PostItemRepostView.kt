/*
 * Shows a reposted post inside a rounded card. The constructors inflate the layout and style the
 * backgrounds. bind then fills in the author header, status line, reply label and text, and adds
 * the attachment view chosen by post type to a container that it empties on every bind. Video and
 * YouTube players come from holders the caller passes in. A call view is created here, registered
 * with the lifecycle and kept in a field, so the next bind can reset and unregister it. Text
 * visibility is decided after the attachment step because the YouTube branch rewrites the text.
 */
package com.zalvaza.himabu.post.customview

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.format.getColor
import com.zalvaza.himabu.format.buildUserStatus
import com.zalvaza.himabu.format.nameAndBadge
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.navigation.Navigator
import com.zalvaza.himabu.post.viewholder.PostVideoHolder
import com.zalvaza.himabu.post.viewholder.PostYoutubeHolder
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.util.loadUserAvatar
import com.zalvaza.himabu.youtube.YoutubeRepository
import jp.bralevio.android.utils.view.dpToPx
import kotlinx.android.synthetic.main.view_post_item_repost.view.*
import app.imageloader.drawable.RoundedBackgroundDrawable as RoundedDrawable
import app.qr.util.TimeFormat
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * リポスト元の投稿を表示するビュー。
 * 投稿タイプ（画像・アンケート・動画・YouTube・通話）に応じて添付部分を組み立て、リプライ表示も行います。
 */
class PostItemRepostView : LinearLayout, KoinComponent {

    /**
     * Koin injects this lazily on first access. It is used only in addYoutube to find and strip
     * the video link.
     */
    private val youtube: YoutubeRepository by inject()

    /**
     * Passed to buildUserStatus when the status line is built.
     */
    private val schoolSystem: SchoolTypeConfig by inject()

    /**
     * Passed to PostTextStyler when the repost text is styled.
     */
    private val prefs: AppPreferences by inject()

    constructor(context: Context) : super(context) {
        setupLayout()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        setupLayout()
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(
        context,
        attributeSet,
        defStyleAttr
    ) {
        setupLayout()
    }

    /**
     * Every constructor calls this. inflate attaches the layout to this view, so the synthetic
     * view references used elsewhere resolve only after it runs.
     */
    private fun setupLayout() {
        inflate(context, R.layout.view_post_item_repost, this)
        viewRepostContent.background =
            RoundedDrawable(
                resources,
                R.color.surface,
                strokeColor = R.color.border,
                strokeWidth = 1F,
                cornerRadius = 8F
            )
        viewRepostEmpty.background =
            RoundedDrawable(
                resources,
                R.color.surface,
                strokeColor = R.color.border,
                strokeWidth = 1F,
                cornerRadius = 8F
            )
        viewRepostEmpty.isEnabled = false
        // Turning off clipping lets children draw outside this view's bounds and padding.
        clipChildren = false
        clipToPadding = false
    }

    private fun setupReplyView(post: Post) {
        // The label shows only when the replied-to post has a user, and the !! on the next lines
        // relies on this check.
        textRepostReply.isVisible = post.inReplyToPost?.user != null
        if (textRepostReply.isVisible) {
            var replyName = "Re: ${post.inReplyToPost!!.user!!.nickname}"
            post.mentions?.let {
                // The replied-to user is counted as one mention. For example, 3 mentions append
                // the extra-people string with the number 2, and 1 mention appends nothing.
                if (it.size > 1) {
                    replyName += context.getString(
                        R.string.common_with_other_amount_people,
                        it.size - 1
                    )
                }
            }
            textRepostReply.text = replyName
        }
    }

    fun bind(
        lifecycle: Lifecycle,
        navigator: Navigator,
        repostVideoHolder: PostVideoHolder,
        repostYoutubeHolder: PostYoutubeHolder,
        currentUser: User?,
        post: Post?,
        isTargetReason: Boolean
    ) {
        // A null post, or a post with no user, shows the empty placeholder and leaves the content
        // card untouched.
        val user = post?.user
        viewRepostContent.isVisible = user != null

        viewRepostEmpty.isVisible = user == null

        if (post != null && user != null) {
            textRepostReported.background =
                RoundedDrawable(
                    resources,
                    R.color.button_bg_light_grey,
                    strokeColor = R.color.border,
                    strokeWidth = 1F,
                    cornerRadius = 8F
                )
            imageRepostProfileIcon.loadUserAvatar(user)
            textRepostName.text = user.nameAndBadge(context)
            textRepostTime.text = TimeFormat.formatRelative(post.createdAt)
            bindStatus(currentUser, user)
            setupReplyView(post)
            PostTextStyler.apply(textRepostText, post, true, prefs)

            // This drops the call view from the previous bind as a lifecycle observer, so a reused
            // view does not keep notifying a call view that removeAllViews then detaches.
            removeConferenceCall(lifecycle)
            viewRepostItemContent.removeAllViews()

            // 通報対象の場合は添付と本文を出さず、通報表示だけにする
            if (!isTargetReason) {
                // A post type not listed here adds no child, so the container is hidden below.
                when (post.postType) {
                    "image" -> {
                        addAttachmentViews(navigator, post, currentUser)
                    }

                    "video" -> {
                        addVideo(repostVideoHolder, post)
                    }

                    "youtube" -> {
                        addYoutube(repostYoutubeHolder, post)
                    }

                    "survey" -> {
                        addAttachmentViews(navigator, post, currentUser)
                    }

                    "call" -> {
                        addConferenceCall(lifecycle, post)
                    }
                }
            }
            textRepostReported.isVisible = isTargetReason
            // This is evaluated after the attachment step because addYoutube may have shortened
            // the text. A reported post hides its text even when text is present.
            val viewText = isTargetReason.not() && textRepostText.text.isNotBlank()
            textRepostText.isVisible = viewText
            // The container is shown only if a branch actually added a child view.
            viewRepostItemContent.isVisible = viewRepostItemContent.childCount != 0
        }
    }

    /**
     * The whole status label is colored with the school type's color, from index 0 to its full
     * length.
     */
    private fun bindStatus(currentUser: User?, user: User) {
        val statusLabel = buildUserStatus(
            resources,
            currentUser,
            schoolSystem,
            user.schoolType(),
            user.schoolGrade(),
            user.prefecture
        )
        val spannableString = SpannableString(statusLabel)
        val color = user.schoolType().getColor(context)
        spannableString.setSpan(
            ForegroundColorSpan(color), 0, statusLabel.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        textRepostStatus.text = spannableString
    }

    /**
     * One post can add both an image grid and a survey. The grid's clicks are disabled inside a
     * repost.
     */
    private fun addAttachmentViews(navigator: Navigator, post: Post, currentUser: User?) {
        if (post.attachmentThumbnail != null) {
            val imageGridView = PostImageGridView(context)
            viewRepostItemContent.addView(imageGridView)
            imageGridView.bind(navigator, post, clickDisabled = true)
        }
        post.survey?.let { survey ->
            if (post.user?.id == currentUser?.id) {
                survey.voted = true
            }
            val surveyView = SurveyView(context)
            if (post.attachmentThumbnail != null) {
                // The 8dp top padding separates the survey from the grid and is added only when a
                // grid was added above it.
                surveyView.setPadding(0, resources.dpToPx(8F), 0, 0)
            }
            viewRepostItemContent.addView(surveyView)
            surveyView.renderSurvey(survey)
        }
    }

    private fun addVideo(videoHolder: PostVideoHolder, post: Post) {
        // The caller owns the holder, and its container is added to this view's content area.
        viewRepostItemContent.addView(videoHolder.container)
        videoHolder.bind(post)
    }

    private fun addYoutube(youtubeHolder: PostYoutubeHolder, post: Post) {
        // If no link is found, nothing is added and the text stays as it is. The stripping works
        // on the text already shown, not on post.text: first the newline plus the URL is removed,
        // then the video tag.
        val url = youtube.findLastShortLink(post.text)
        if (url != null) {
            var textWithoutUrl = textRepostText.text.toString().replace("\n$url", "")
            val videoId = youtube.parseAppendedVideoId(textWithoutUrl)
            textWithoutUrl = youtube.removeVideoTag(textWithoutUrl, videoId)
            textRepostText.text = textWithoutUrl
            viewRepostItemContent.addView(youtubeHolder.container)
            youtubeHolder.bind(post)
        }
    }

    /**
     * Holds at most one call view, the one created by the most recent bind, or null.
     */
    private var callView: PostItemCallView? = null

    private fun addConferenceCall(lifecycle: Lifecycle, post: Post) {
        val conferenceCall = post.conferenceCall
        if (conferenceCall != null) {
            val callView = PostItemCallView(context)
            viewRepostItemContent.addView(callView)
            callView.bindConference(conferenceCall)
            // The call view observes the lifecycle until removeConferenceCall unregisters it on
            // the next bind.
            lifecycle.addObserver(callView)
            this.callView = callView
        }
    }

    private fun removeConferenceCall(lifecycle: Lifecycle) {
        callView?.let {
            it.resetCallState()
            lifecycle.removeObserver(it)
        }
        // This is cleared even when there was no call view, so a later bind without a call leaves
        // nothing behind.
        callView = null
    }
}
