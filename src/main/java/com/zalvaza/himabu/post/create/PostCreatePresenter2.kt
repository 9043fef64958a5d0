/*
 * Drives the post-composition screen. It holds the draft's attachments, its reply, repost or
 * group-share target, any detected YouTube video and the hashtag being typed, and it pushes every
 * state change to a PostCreateView. setUp must run first because it assigns the lateinit tool
 * state that most other methods read, and which tools it allows depends on whether a group, reply
 * target or repost is given. Text edits go through onTextChanged, which detects YouTube links,
 * tracks the trailing hashtag, updates the counter and recomputes the post button. On submit, a
 * checked base Post becomes either a call post sent right away or one typed post that goes back to
 * the view or to PostManager, with all RxJava work registered on the view as disposables.
 */
package com.zalvaza.himabu.post.create

import app.qr.util.TimeUtils
import app.imageloader.text.sanitize
import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import androidx.core.net.toUri
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.FileManager
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.analytic.AnalyticsManager
import com.zalvaza.himabu.api.HimabuApi
import com.zalvaza.himabu.cache.RealmStore
import com.zalvaza.himabu.call.CallManager
import com.zalvaza.himabu.interactor.PostCreator
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.model.PostTag
import com.zalvaza.himabu.model.Shareable
import com.zalvaza.himabu.model.Survey
import com.zalvaza.himabu.model.Video
import com.zalvaza.himabu.model.realm.ConferenceInfo
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.format.isBanWord
import com.zalvaza.himabu.navigation.Navigator
import com.zalvaza.himabu.navigation.RequestCode
import com.zalvaza.himabu.post.PostManager
import com.zalvaza.himabu.post.tag.HashtagUtil
import com.zalvaza.himabu.post.tag.PostTagSearchActivity
import com.zalvaza.himabu.util.ImagePicker
import com.zalvaza.himabu.util.MediaUtil
import com.zalvaza.himabu.util.SoundPlayer
import com.zalvaza.himabu.youtube.YoutubePickerActivity
import com.zalvaza.himabu.youtube.YoutubeRepository
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.realm.RealmObject
import java.io.File
import java.util.concurrent.TimeUnit

class PostCreatePresenter2(
    private val resources: Resources,
    private val navigator: Navigator,
    private val dataStore: RealmStore<RealmObject>,
    private val fileStore: FileManager,
    private val account: AccountManager,
    private val api: HimabuApi,
    private val postInteractor: PostCreator,
    private val postManager: PostManager,
    private val callManager: CallManager,
    private val effectSoundsManager: SoundPlayer,
    private val youtube: YoutubeRepository,
    private val analytics: AnalyticsManager,
    private val view: PostCreateView
) : PostCreatePresenter {

    /**
     * Rebuilt from the whole text on every text change by updateEditingHashtag; onSelectionChanged
     * searches it by cursor position.
     */
    private val hashtags: MutableList<HashtagUtil.HashtagMatch> = mutableListOf()

    /**
     * Current attachments in display order. The list is always replaced rather than mutated, and
     * each replacement is followed by onMediaUpdated so tools, post button and preview stay in
     * step.
     */
    private var mediaViewModels: List<MediaViewModel> = emptyList()
    /**
     * Set by editImage so the next picked result overwrites that slot in addMedia instead of
     * appending; onMediaPicked clears it at its end.
     */
    private var replacingMediaIndex: Int? = null
    private var replyTo: Post? = null
    /**
     * Up to four users taken from the reply target's mentions, excluding the current user and the
     * reply author; selectedMentions starts as the same list and is replaced by the picker's
     * choice.
     */
    private var mentionCandidates: List<User> = emptyList()
    private var selectedMentions: List<User> = emptyList()
    private var repost: Post? = null
    private var groupId: Long? = null
    /**
     * When true, submit hands a non-call post to PostManager and finishes the screen with null
     * instead of returning the post.
     */
    private var postInBackground: Boolean = false
    /**
     * Assigned only in setUp, in each of its branches; any method reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var toolsHelper: PostToolState

    /**
     * Set together with youtubeTitle only after a successful fetch in loadYoutube; a non-null id
     * both enables the post button and selects the YouTube post type on submit.
     */
    private var youtubeVideoId: String? = null
    private var youtubeTitle: String? = null
    /**
     * The hashtag match being typed at the end of the text or containing the cursor; its start and
     * end mark the range that tag replacement overwrites.
     */
    private var editingHashtag: HashtagUtil.HashtagMatch? = null
    private var group: Group? = null

    /**
     * Throws when no account is logged in, so the VIP checks and the post author below assume an
     * active session.
     */
    private val currentUser: User
        get() = account.currentUser ?: throw IllegalStateException("User must log in")

    override fun isRepost(): Boolean = repost != null

    /**
     * Strips the '#' characters from the edited tag before querying, shows at most the first two
     * suggestions and silently ignores request errors.
     */
    override fun loadRecommendedTags() {
        val tagMatch = editingHashtag
        if (tagMatch != null) {
            // The request runs on the io scheduler and results arrive on the main thread; the
            // relative order of the two scheduler calls does not change that.
            val disposable = api.getRecommendedPostTags(tagMatch.tag.replace("#", ""))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    Consumer { view.setRecommendedTags(it.tags.take(2)) },
                    Consumer { }
                )
            view.addDisposable(disposable)
        } else {
            view.clearRecommendedTags()
        }
    }

    override fun openTagSearch() {
        val activity = view.hostActivity
        // Null when no hashtag is being edited, so the search screen opens without a keyword.
        val keyword = editingHashtag?.tag?.replace("#", "")
        activity.startActivityForResult(
            PostTagSearchActivity.createIntent(activity, keyword),
            RequestCode.POST_TAG_SEARCH.code
        )
    }

    /**
     * YouTube detection and hashtag tracking run before the counter and the button update, so the
     * button sees any video id set synchronously.
     */
    override fun onTextChanged() {
        detectYoutubeUrl()
        updateEditingHashtag()
        // Shows the length against a limit of 200. For example, 205 characters gives "205 / 200"
        // with the counter highlighted and the error shown; exactly 200 is still allowed because
        // isTextTooLong uses '>'.
        view.showTextCount("${view.text.length} / 200")
        view.highlightTextCount(isTextTooLong())
        view.showTextLimitError(isTextTooLong())
        updatePostButton()
    }

    override fun onCameraClicked() {
        // Posting images is gated per user; users without the permission get the VIP upsell
        // instead of the camera.
        if (!currentUser.canPostImage) {
            view.showVipAlert(R.string.vip_alert_post_image)
            return
        }
        view.openCamera()
    }

    override fun onBackgroundClicked() {
        view.showBackgroundPicker()
    }

    override fun isReply(): Boolean = replyTo != null

    override fun openYoutubePicker() {
        val activity = view.hostActivity
        activity.startActivityForResult(YoutubePickerActivity.createIntent(activity), RequestCode.YOUTUBE_PICK.code)
    }

    override fun addSurvey() {
        // Turning the survey on switches the camera tool on, and removeSurvey switches it off. The
        // button is recomputed because survey mode changes its validity rule.
        toolsHelper.setCameraEnabled(true)
        view.updateTools(toolsHelper)
        view.showSurvey()
        view.updateSurveyLayout()
        updatePostButton()
    }

    override fun openMentionPicker() {
        // Throws IllegalStateException outside reply mode or when the reply target has no user.
        val author = checkNotNull(replyTo?.user)
        view.showMentionPicker(author, mentionCandidates, selectedMentions)
    }

    override fun toggleVideoCall() {
        // Only video calls are gated by canVideoCall; toggleVoiceCall has no such check.
        if (!currentUser.canVideoCall) {
            view.showVipAlert(R.string.vip_alert_post_video_call)
            return
        }
        toolsHelper.switchToVideoCall()
        view.updateTools(toolsHelper)
        updatePostButton()
    }

    override fun onEmojiClicked() {
        view.showEmojiPicker()
    }

    override fun removeYoutube() {
        youtubeVideoId = null
        youtubeTitle = null
        toolsHelper.setYoutubeEnabled(false)
        view.updateTools(toolsHelper)
        updatePostButton()
        view.hideYoutubePreview()
    }

    override fun openYoutube() {
        youtubeVideoId?.let {
            navigator.openVideoPlayerById(it, 0L)
        }
    }

    override fun submit() {
        // A call post takes precedence over every other post type once either call tool is
        // enabled.
        val useCall = toolsHelper.let {
            it.isToolEnabled(PostTool.VOICE_CALL) || it.isToolEnabled(PostTool.VIDEO_CALL)
        }
        if (useCall && !callManager.isCallAvailable()) {
            view.showCallUnavailableAlert()
            return
        }
        val text = view.text.trim().sanitize()
        // A banned word stops the submit here.
        if (text.isBanWord(dataStore, resources.getString(R.string.common_text_ban_word))) {
            return
        }
        if (postInteractor.isRepeatedPostText(text)) {
            view.showDuplicatePostAlert()
            return
        }
        // Worked example: with eight regular colors, the first VIP background at index 8 maps to 8
        // - 8 + 1 + 1000 = 1001.
        val textColorKey = view.selectedBackground()
            .let {
                // VIP backgrounds are keyed after the regular text colors, offset by 1000
                if (view.isVipBackground(it)) {
                    it - Post.TEXT_COLORS.size + 1 + 1000
                } else {
                    it
                }
            }
        val createdAt = TimeUtils.currentSeconds()
        // The temporary id is the negated creation second; toVideoPost reuses it as the Video id.
        // Mentions start empty and only withReply or a call post set them.
        val post = Post(
            id = -createdAt,
            text = text,
            groupId = groupId,
            user = currentUser,
            mentions = emptyList(),
            fontSize = view.selectedFontSize(),
            color = textColorKey,
            createdAt = createdAt
        )
        when {
            useCall -> createCallPost(post)
            else -> {
                val hasImage = mediaViewModels.any { it is ImageViewModel }
                val hasVideo = mediaViewModels.any { it is VideoViewModel }
                // Priority is survey, then images, then video, then repost, then group share, then
                // YouTube, then plain text. For example, a survey with images becomes a survey
                // post that carries the images. Repost and group-share posts skip withReply.
                val finalPost = when {
                    PostTool.SURVEY.let(::isToolSelected) -> toSurveyPost(post)
                    hasImage -> toImagePost(post)
                    hasVideo -> toVideoPost(post)
                    repost != null -> toRepost(post)
                    group != null -> toGroupSharePost(post)
                    youtubeVideoId != null -> toYoutubePost(post)
                    else -> toTextPost(post)
                }
                // Posts sent in the background still close the screen right away, with null as the
                // result.
                if (postInBackground) {
                    postManager.sendPost(finalPost, false)
                    view.finishWithPost(null)
                } else {
                    view.finishWithPost(finalPost)
                }
            }
        }
    }

    override fun showSelectedImages() {
        val selectedImages = mediaViewModels.filterIsInstance<ImageViewModel>()
        navigator.openSelectedImages(selectedImages, RequestCode.POST_SHOW_SELECTED_IMAGES)
    }

    /**
     * Throws when not replying, like openMentionPicker; an author without a user shows an empty
     * nickname.
     */
    override fun onMentionsSelected(users: List<User>) {
        selectedMentions = users
        val post = checkNotNull(replyTo)
        view.showMentions(post.user?.nickname ?: "", selectedMentions)
    }

    override fun onMediaChanged(media: List<MediaViewModel>) {
        mediaViewModels = media
        onMediaUpdated()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCode.YOUTUBE_PICK.code && resultCode == Activity.RESULT_OK) {
            // Assumes a RESULT_OK from the picker always carries data; the !! throws otherwise.
            loadYoutube(YoutubePickerActivity.videoIdFrom(data!!))
        }
        if (requestCode == RequestCode.POST_TAG_SEARCH.code && resultCode == Activity.RESULT_OK) {
            val typedTag = PostTagSearchActivity.getResultTag(data!!)
            val text = view.text
            // With an edited tag, its range is replaced by '#' plus the chosen tag, adding a
            // trailing space only when the tag ends the text. For example, a match from 3 until 6
            // in "hi #fo" with "food" chosen gives "hi #food ". Without an edited tag, the chosen
            // tag is appended as returned plus a space.
            val newText = editingHashtag?.let {
                val startIndexToReplace = it.start
                val endIndexToReplace = it.end
                val replacement = "#" + typedTag + if (text.endsWith(it.tag)) " " else ""
                text.replaceRange(startIndexToReplace, endIndexToReplace, replacement)
            } ?: text + typedTag + " "
            view.replaceText(newText)
        }
    }

    override fun removeSurvey() {
        toolsHelper.setCameraEnabled(false)
        view.updateTools(toolsHelper)
        view.hideSurvey()
        view.updateSurveyLayout()
        updatePostButton()
    }

    override fun onSurveyChanged() {
        updatePostButton()
    }

    /**
     * At most nine attachments. An empty draft without a survey opens the mixed picker with a 3
     * second minimum and a 15 second maximum (3 minutes for VIP). Otherwise, with images only, it
     * opens the image picker for the remaining slots, for example 5 when 4 are attached. With a
     * video or nine images, nothing opens.
     */
    override fun pickMedia() {
        if (!currentUser.canPostImage) {
            view.showVipAlert(R.string.vip_alert_post_image)
            return
        }
        when {
            canPickMedia() -> {
                view.showProgress()
                view.openMediaPicker(
                    9,
                    MIN_VIDEO_DURATION_MILLIS.toInt(),
                    (if (currentUser.vip) MAX_VIDEO_DURATION_MILLIS_VIP else MAX_VIDEO_DURATION_MILLIS).toInt(),
                    true
                )
            }
            canAddImages() -> {
                view.showProgress()
                view.openImagePicker(9 - countImages())
            }
        }
    }

    override fun toggleVoiceCall() {
        toolsHelper.switchToVoiceCall()
        view.updateTools(toolsHelper)
        updatePostButton()
    }

    override fun onVipClicked() {
        navigator.openVip()
    }

    /**
     * A video blocks adding more images; the limit is nine images.
     */
    private fun canAddImages() = mediaViewModels.none { it is VideoViewModel } && countImages() < 9

    /**
     * Survey mode with no media fails this check, so it falls through to canAddImages and only the
     * image picker can open.
     */
    private fun canPickMedia() = mediaViewModels.run { isEmpty() && !PostTool.SURVEY.let(::isToolSelected) }

    private fun countImages(): Int = mediaViewModels.filter { it is ImageViewModel }.count()

    /**
     * The reply author comes first, followed by the user-selected mentions.
     */
    private fun mentionedUsers(): List<User> = listOfNotNull(replyTo?.user) + selectedMentions

    /**
     * Detection stops once a video is enabled, so the first recognized link wins until
     * removeYoutube runs.
     */
    private fun shouldDetectYoutube(): Boolean =
        PostTool.YOUTUBE.let(toolsHelper::isToolAvailable) && PostTool.YOUTUBE.let(toolsHelper::isToolEnabled).not()

    /**
     * Unlike the other typed posts, a survey post does not call withReply. createSurvey is
     * non-null here because submit only calls this in survey mode.
     */
    private fun toSurveyPost(post: Post): Post {
        return withImages(post).copy(
            postType = "survey",
            survey = createSurvey()
        )
    }

    /**
     * Uses only the first attachment; its local file URI serves as both thumbnail and URL, and the
     * video is always marked landscape.
     */
    private fun toVideoPost(post: Post): Post {
        val uri = File(mediaViewModels[0].filePath).toUri().toString()
        return withReply(post).copy(
            postType = "video",
            videos = listOf(
                Video(
                    id = post.id,
                    isLandscape = true,
                    thumbnailUrl = uri,
                    url = uri
                )
            )
        )
    }

    private fun createSurvey(): Survey? {
        val shouldUseSurvey = PostTool.SURVEY.let(::isToolSelected)
        return if (shouldUseSurvey) {
            // Results are always hidden; the choices and the multiple-choice flag come from the
            // view.
            Survey(multipleChoice = view.isSurveyMultipleChoice(), shouldHideResult = true, choices = view.surveyChoices)
        } else {
            null
        }
    }

    /**
     * Unlike other post types, a call post is created on the server immediately, and
     * postInBackground is ignored. Video calls carry type "vdo" while voice calls leave it null.
     */
    private fun createCallPost(post: Post) {
        val conferenceInfo = ConferenceInfo().apply {
            this.callType = if (toolsHelper.isToolEnabled(PostTool.VIDEO_CALL)) "vdo" else null
            this.active = true
        }
        val postWithCall = post.copy(
            postType = "call",
            mentions = emptyList(),
            conferenceCall = conferenceInfo
        )
        view.showProgress()
        val disposable = postInteractor.createPost(postWithCall)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                view.hideProgress()
            }.subscribe(
                Consumer {
                    // Success requires the response to contain conference info. That info replaces
                    // the local one before finishing; without it the call is treated as
                    // unavailable.
                    val conferenceCall = it.post?.conferenceCall
                    if (conferenceCall != null) {
                        analytics.trackPostCreated(postWithCall)
                        effectSoundsManager.play(if (conferenceCall.isVideo) SoundPlayer.SoundEffect.PostCallVideo else SoundPlayer.SoundEffect.PostCallVoice)
                        postWithCall.conferenceCall = conferenceCall
                        view.finishWithPost(postWithCall)
                    } else {
                        view.showCallUnavailableAlert()
                    }
                },
                Consumer {
                    view.showError(it)
                }
            )
        view.addDisposable(disposable)
    }

    private fun onMediaUpdated() {
        // Tool state is updated from the media first so that the following button check and tool
        // display reflect the new attachments.
        toolsHelper.updateMediaTools(mediaViewModels)
        view.updateTools(toolsHelper)
        updatePostButton()
        updateMediaPreview()
    }

    private fun updateEditingHashtag() {
        val text = view.text

        // The editing tag and the match list are reset on every call and then recomputed from
        // scratch.
        editingHashtag = null
        hashtags.clear()
        hashtags.addAll(HashtagUtil.extractTags(text))

        // A trailing bare '#' shows the tag bar while leaving no tag to edit, so a later pick
        // appends rather than replaces.
        if (text.endsWith("#")) {
            view.showTagBar()
            return
        }

        // Only the last hashtag can be edited, and only when the text ends with it; for example
        // "#cat dog" hides the bar.
        val tagToEdit = hashtags.lastOrNull()

        when {
            !tagToEdit?.tag.isNullOrEmpty() -> {
                // The enclosing condition already rules out a null or empty tag, which the !!
                // relies on.
                if (text.endsWith(tagToEdit?.tag!!)) {
                    this.editingHashtag = tagToEdit
                    view.showTagBar()
                } else {
                    view.hideTagBar()
                    view.clearRecommendedTags()
                }
            }
            else -> {
                view.hideTagBar()
                view.clearRecommendedTags()
            }
        }
    }

    private fun updateMediaPreview() {
        // Shows at most four tiles. For example, six items give the first three plus a counter
        // tile built from the first item's path with 1 + (6 - 4) = 3, the number of items not
        // shown.
        val displayedMedia = mediaViewModels.take(4).run {
            val hiddenCount = mediaViewModels.size - 4
            if (hiddenCount > 0) {
                take(3) + ImageCounterViewModel(first().filePath, 1 + hiddenCount)
            } else {
                this
            }
        }
        view.showMedia(displayedMedia)
    }

    private fun updatePostButton() {
        val hasText = view.text.trim().isNotEmpty()
        val hasMedia = mediaViewModels.isNotEmpty()
        // Text over 200 characters always disables the button. Survey mode needs text or media
        // plus a valid survey; otherwise any of text, a call tool, a YouTube video or media is
        // enough.
        val isValid = !isTextTooLong() && if (PostTool.SURVEY.let(::isToolSelected)) {
            (hasText || hasMedia) && view.isSurveyValid()
        } else {
            hasText ||
                PostTool.VOICE_CALL.let(::isToolSelected) ||
                PostTool.VIDEO_CALL.let(::isToolSelected) ||
                youtubeVideoId != null ||
                hasMedia
        }

        view.setPostButtonEnabled(isValid)
    }

    override fun isToolSelected(tool: PostTool): Boolean = toolsHelper.isToolEnabled(tool)

    override fun onSelectionChanged(position: Int) {
        with(view) {
            // Both bounds are strict, so a cursor exactly at a tag's start or end does not select
            // it; a tag spanning 3 until 6 matches positions 4 and 5.
            val tag: HashtagUtil.HashtagMatch? = hashtags.find { position > it.start && position < it.end }
            if (tag != null) {
                this@PostCreatePresenter2.editingHashtag = tag
                loadRecommendedTags()
                showTagBar()
            } else {
                clearRecommendedTags()
                hideTagBar()
            }
        }
    }

    override fun onRecommendedTagClicked(recommendTag: PostTag) {
        // Uses the same range replacement as the tag-search result; does nothing when no tag is
        // being edited.
        if (editingHashtag != null) {
            val text = view.text
            val tag = editingHashtag!!

            val newText = text.replaceRange(
                tag.start,
                tag.end,
                "#" + recommendTag.tag + if (text.endsWith(tag.tag)) " " else ""
            )

            view.replaceText(newText)
        }
    }

    override fun openImage(image: ImageViewModel) {
        navigator.openImageViewer(
            imageUrls = mediaViewModels.map { it.filePath },
            startIndex = mediaViewModels.indexOf(image)
        )
    }

    override fun editImage(image: ImageViewModel) {
        // Records the slot so the edited image, returned through onMediaPicked, replaces it in
        // addMedia.
        replacingMediaIndex = mediaViewModels.indexOf(image)
        view.editImage(image.filePath)
    }

    override fun onBackgroundSelected(index: Int) {
        val isSelectedLocked = view.isVipBackground(index)
        // A locked background for a non-VIP user only shows the alert and leaves the selection
        // unchanged.
        if (isSelectedLocked && currentUser.vip.not()) {
            view.showVipAlert(R.string.vip_alert_post_background)
        } else {
            // Picking a VIP background disables all tools, and leaving a VIP background for a
            // regular one resets them. The current background is read before selectBackground
            // changes it.
            when {
                isSelectedLocked -> toolsHelper.disableAllTools()
                view.isVipBackground(view.selectedBackground()) -> toolsHelper.resetTools()
            }
            view.updateTools(toolsHelper)
            view.selectBackground(index)
        }
    }

    private fun isTextTooLong() = view.text.length > 200

    private fun detectYoutubeUrl() {
        if (shouldDetectYoutube().not()) {
            return
        }
        // Only the last URL in the text is considered; with no URL an empty string is tested.
        val urls = MediaUtil.findUrls(view.text)
        val youtubeUrl = urls.lastOrNull() ?: ""
        if (youtube.isYoutubeUrl(youtubeUrl)) {
            loadYoutube(youtube.extractVideoId(youtubeUrl))
        }
    }

    private fun loadYoutube(videoId: String) {
        // No schedulers are applied here, so the callback runs wherever fetchYoutubeItem delivers.
        // Fetch errors are ignored and leave the state unchanged.
        val disposable = youtube.fetchYoutubeItem(videoId)
            .subscribe(Consumer {
                this.youtubeVideoId = videoId
                this.youtubeTitle = it.snippet?.title
                view.showYoutubePreview(videoId, it)
                toolsHelper.setYoutubeEnabled(true)
                view.updateTools(toolsHelper)
                updatePostButton()
            }, Consumer { })

        view.addDisposable(disposable)
    }

    override fun removeMedia(media: MediaViewModel) {
        // Only video files are deleted from disk; removed images keep their files.
        if (media is VideoViewModel) {
            deleteVideoFile(media)
        }
        mediaViewModels = mediaViewModels - media
        onMediaUpdated()
    }

    override fun deleteVideos() {
        // Deletes the files but leaves mediaViewModels unchanged.
        mediaViewModels.filterIsInstance<VideoViewModel>().forEach {
            deleteVideoFile(it)
        }
    }

    override fun setUp(
        group: Group?,
        replyTo: Post?,
        repost: Post?,
        groupId: Long?,
        postInBackground: Boolean
    ) {
        this.groupId = groupId
        this.postInBackground = postInBackground
        // Only the first non-null target applies, in the order group, reply, repost. A group share
        // and a repost get no tools, a reply gets camera and YouTube, and a plain post gets every
        // tool.
        when {
            group != null -> {
                this.group = group

                toolsHelper = PostToolState(emptySet())

                view.hideMediaTools()
                view.hideBackgroundSelector()
                view.showSharedGroup(group)
            }
            replyTo != null -> {
                this.replyTo = replyTo
                this.mentionCandidates = (replyTo.mentions ?: emptyList())
                    .filter { it.id != currentUser.id && it.id != replyTo.user?.id }
                    .filterNotNull()
                    .take(4)
                this.selectedMentions = this.mentionCandidates

                toolsHelper = PostToolState(setOf(
                    PostTool.CAMERA,
                    PostTool.YOUTUBE
                ))

                view.showReplyTarget(replyTo)
                view.showMentions(replyTo.user?.nickname ?: "", selectedMentions)
            }
            repost != null -> {
                this.repost = repost
                toolsHelper = PostToolState(emptySet())
                view.showRepostTarget(repost)
            }
            else -> {
                toolsHelper = PostToolState(PostTool.values().toSet())
            }
        }
        view.updateTools(toolsHelper)
        updatePostButton()
    }

    private fun toTextPost(post: Post): Post = withReply(post)

    private fun toRepost(post: Post): Post {
        // Relies on submit reaching this only when repost is non-null.
        val referencedPost = repost!!
        return post.copy(
            postType = "repost",
            shareable = Shareable(referencedPost = referencedPost)
        )
    }

    private fun toGroupSharePost(post: Post): Post {
        // Relies on submit reaching this only when group is non-null.
        val group = this.group!!
        return post.copy(
            postType = "shareable_group",
            shareable = Shareable(referencedGroup = group)
        )
    }

    private fun withReply(post: Post): Post {
        // Without a reply target, inReplyTo and inReplyToPost are null and mentions fall back to
        // selectedMentions.
        return post.copy(
            inReplyTo = replyTo?.id,
            inReplyToPost = replyTo,
            mentions = mentionedUsers()
        )
    }

    private fun withImages(post: Post): Post {
        // Fills the nine slots in order; slots beyond the list size are null.
        val images = mediaViewModels.map { it.filePath }
        return post.copy(
            attachmentThumbnail = images.getOrNull(0),
            attachment_2Thumbnail = images.getOrNull(1),
            attachment_3Thumbnail = images.getOrNull(2),
            attachment_4Thumbnail = images.getOrNull(3),
            attachment_5Thumbnail = images.getOrNull(4),
            attachment_6Thumbnail = images.getOrNull(5),
            attachment_7Thumbnail = images.getOrNull(6),
            attachment_8Thumbnail = images.getOrNull(7),
            attachment_9Thumbnail = images.getOrNull(8)
        )
    }

    private fun toImagePost(post: Post): Post {
        // Reply data is applied first and the images are added on top.
        return withImages(withReply(post)).copy(
            postType = "image"
        )
    }

    private fun formatYoutubeText(s: String): String {
        // Without a video id the text is returned unchanged.
        val formatted = youtubeVideoId?.let { videoId ->
            youtube.appendVideoTag(s, youtubeTitle, videoId)
        }
        return formatted ?: s
    }

    private fun toYoutubePost(post: Post): Post {
        return withReply(post).copy(
            text = formatYoutubeText(post.text!!),
            postType = "youtube"
        )
    }

    override fun onMediaPicked(mediaFilePaths: ImagePicker.PickResult) {
        // Videos take precedence over images. Durations are read on the io thread, and each path
        // becomes one VideoViewModel before the list is added on the main thread. The progress
        // indicator is hidden when the work ends or at once for images or an empty result.
        if (mediaFilePaths.videoPaths.isNotEmpty()) {
            val disposable = Observable.fromIterable(mediaFilePaths.videoPaths)
                .flatMapSingle { filePath ->
                    MediaUtil.getVideoDuration(filePath).map { durationMillis ->
                        VideoViewModel(filePath, durationMillis)
                    }
                }
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate {
                    view.hideProgress()
                }
                .subscribe(Consumer {
                    addMedia(it)
                }, Consumer {
                    view.showErrorDialog(it)
                })
            view.addDisposable(disposable)
        } else if (mediaFilePaths.imagePaths.isNotEmpty()) {
            val imageViewModels = mediaFilePaths.imagePaths.map(::ImageViewModel)
            this.addMedia(imageViewModels)
            view.hideProgress()
        } else {
            view.hideProgress()
        }
        replacingMediaIndex = null
    }

    private fun addMedia(list: List<MediaViewModel>) {
        // Throws IllegalStateException on an empty list. When replacing, only the first new item
        // is used and the rest are dropped.
        check(list.isNotEmpty())
        if (replacingMediaIndex != null) {
            val originalIndex = replacingMediaIndex!!
            val newMedia = list.component1()
            this.mediaViewModels = mediaViewModels.mapIndexed { i, media ->
                return@mapIndexed if (originalIndex == i) {
                    newMedia
                } else {
                    media
                }
            }
            onMediaUpdated()
        } else {
            this.mediaViewModels += list
            onMediaUpdated()
        }
    }

    private fun deleteVideoFile(it: VideoViewModel) {
        fileStore.deleteRecursively(File(it.filePath))
    }

    companion object {
        /**
         * The video limits passed to the media picker: 3 seconds minimum, 15 seconds maximum, and
         * 3 minutes for VIP users.
         */
        private val MIN_VIDEO_DURATION_MILLIS = TimeUnit.SECONDS.toMillis(3)
        private val MAX_VIDEO_DURATION_MILLIS = TimeUnit.SECONDS.toMillis(15)
        private val MAX_VIDEO_DURATION_MILLIS_VIP = TimeUnit.MINUTES.toMillis(3)
    }
}
