/*
 * Shows the user's posts in a RecyclerView where each row previews the post and can be checked for
 * deletion. The adapter holds the post list and the list of selected ids. Callers fill the list
 * with addPosts, clearPosts and removePosts. Each row click toggles that post's id in the
 * selection and reports the whole list through onSelectedItemsChange. PostViewHolder builds a
 * row's content views on every bind, tears them down in onViewDetached, and registers its video,
 * YouTube and call views with the given Lifecycle.
 */
package com.zalvaza.himabu.post.deletion

import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView

import com.google.android.exoplayer2.upstream.DataSource
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.base.BindableViewHolder
import com.zalvaza.himabu.feed.adapter.HeaderAdapter
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.navigation.Navigator
import com.zalvaza.himabu.post.PostManager
import com.zalvaza.himabu.post.customview.FirstPostItemView
import com.zalvaza.himabu.post.customview.PostImageGridView
import com.zalvaza.himabu.post.customview.PostItemCallView
import com.zalvaza.himabu.post.customview.PostItemRepostView
import com.zalvaza.himabu.post.customview.PostShareGroupView
import com.zalvaza.himabu.post.customview.PostTextStyler
import com.zalvaza.himabu.post.customview.SurveyView
import com.zalvaza.himabu.post.viewholder.PostVideoHolder
import com.zalvaza.himabu.post.viewholder.PostYoutubeHolder
import com.zalvaza.himabu.video.EditorState
import com.zalvaza.himabu.youtube.YoutubeRepository
import app.qr.util.TimeFormat
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction
import kotlinx.android.synthetic.main.item_post_select.*

class PostDeletionAdapter(
        private val account: AccountManager,
        private val youtube: YoutubeRepository,
        private val videoPlayback: EditorState,
        private val videoDataSourceFactory: DataSource.Factory,
        private val lifecycle: Lifecycle,
        private val navigator: Navigator,
        private val postManager: PostManager,
        private val prefs: AppPreferences,
        private val onSelectedItemsChange: (List<Long>) -> Unit
) : HeaderAdapter() {

    companion object

    // Rows in display order: position n shows posts[n], and getItemCount reads this size directly.
    private val posts = arrayListOf<Post>()
    // Ids of checked posts in click order, capped at 50 by the row click handler. The callback
    // receives this same list object, so a receiver that keeps it without copying sees every later
    // change.
    private val selectedIds = arrayListOf<Long>()

    override fun getItemCount() = posts.size

    // Only PostViewHolder rows are bound; any other holder type is skipped.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? PostViewHolder)?.bind(getPost(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = PostViewHolder(parent)

    // getOrNull returns null instead of throwing for a position outside 0 until posts.size.
    private fun getPost(position: Int): Post? = posts.getOrNull(position)

    fun clearPosts() {
        posts.clear()
    }

    // Empties the selection and reports the now-empty list, so listeners see zero selected ids.
    fun clearSelection() {
        selectedIds.clear()
        onSelectedItemsChange(selectedIds)
    }

    // Drops every post whose id appears in ids. Ids that match no post are ignored, and
    // selectedIds is left as it was.
    fun removePosts(ids: List<Long>) {
        posts.removeAll { it.id in ids }
    }

    // Appends after the existing posts without checking for duplicates, so a post added twice
    // appears twice.
    fun addPosts(newItems: List<Post>) {
        posts.addAll(newItems)
    }

    private fun isSelected(post: Post) = selectedIds.contains(post.id)

    inner class PostViewHolder(parent: ViewGroup)
        : BindableViewHolder<Post>(R.layout.item_post_select, parent) {

        // One video player and one YouTube player per row, reused across binds. They are attached
        // to viewPostContent only for matching post types.
        private val videoHolder = PostVideoHolder(context, navigator, videoPlayback, videoDataSourceFactory, null)
        private val youtubeHolder = PostYoutubeHolder(context, navigator, videoPlayback, videoDataSourceFactory, null, youtube)

        private var callView: PostItemCallView? = null

        // Registers both players with the lifecycle once, when the holder is created.
        init {
            lifecycle.addObserver(videoHolder)
            lifecycle.addObserver(youtubeHolder)
        }

        // Resets the call view and unregisters it from the lifecycle, so a recycled row no longer
        // delivers lifecycle events to a view it stopped showing.
        private fun resetCallView() {
            callView?.also {
                it.resetCallState()
                lifecycle.removeObserver(it)
            }
            callView = null
        }

        // Empties and hides viewPostContent. bindItem adds child views without removing older
        // ones, so this cleanup keeps content from piling up across binds.
        override fun onViewDetached() {
            resetCallView()
            viewPostContent.removeAllViews()
            viewPostContent.visibility = View.GONE
            super.onViewDetached()
        }

        override fun bindItem(item: Post) {
            timeView.text = TimeFormat.formatRelative(item.createdAt)

            // The reply line is shown only when the replied-to post has a user, and that check is
            // what makes the non-null assertions below hold.
            replyView.visibility = if (item.inReplyToPost?.user == null) View.GONE else View.VISIBLE
            if (replyView.isVisible) {
                var replyTo = "Re: ${item.inReplyToPost!!.user!!.nickname}"
                val mentions = item.mentions
                // The extra text is formatted with mentions.size - 1, so 3 mentions give 2, while
                // one mention or none adds nothing.
                if (mentions != null && mentions.size > 1) {
                    replyTo += context.getString(R.string.common_with_other_amount_people, mentions.size - 1)
                }
                replyView.text = replyTo
            }

            textView.visibility = View.VISIBLE
            PostTextStyler.apply(textView, item, isReply = false, prefs = prefs)

            // Post types not listed here add nothing at this step; survey and image posts are
            // handled after it.
            when (item.postType) {
                "repost" -> {
                    viewPostContent.visibility = View.VISIBLE
                    val shareable = item.shareable?.post
                    val view = PostItemRepostView(context).also {
                        viewPostContent.addView(it)
                    }
                    view.bind(lifecycle, navigator, videoHolder, youtubeHolder, account.currentUser, shareable, false)
                }
                "call" -> {
                    // A call post without conference data leaves the content area hidden.
                    if (item.conferenceCall != null) {
                        viewPostContent.visibility = View.VISIBLE
                        val conference = item.conferenceCall!!
                        // Kept in callView so that resetCallView can undo the lifecycle
                        // registration on detach.
                        callView = PostItemCallView(context).also {
                            viewPostContent.addView(it)
                            it.bindConference(conference)
                            lifecycle.addObserver(it)
                        }
                    }
                }
                "video" -> {
                    viewPostContent.visibility = View.VISIBLE
                    viewPostContent.addView(videoHolder.container)
                    videoHolder.bind(item)
                }
                "youtube" -> {
                    // A YouTube post with no short link found in its text shows no player.
                    val shortLink = youtube.findLastShortLink(item.text)
                    if (shortLink != null) {
                        viewPostContent.visibility = View.VISIBLE
                        // Works on the already styled text: it removes the short link together
                        // with its preceding newline, then the video tag. If only whitespace
                        // remains, the text view is hidden.
                        val text = textView.text.toString()
                                .replace("\n$shortLink", "")

                        val videoId = youtube.parseAppendedVideoId(text)
                        val body = youtube.removeVideoTag(text, videoId)
                        if (body.isNotBlank()) {
                            textView.text = body
                        } else {
                            textView.visibility = View.GONE
                        }
                        viewPostContent.addView(youtubeHolder.container)
                        youtubeHolder.bind(item)
                    }
                }
                "shareable_group" -> {
                    viewPostContent.visibility = View.VISIBLE
                    val group = item.shareable?.group
                    val view = PostShareGroupView(context).also {
                        viewPostContent.addView(it)
                    }
                    view.setup(group)
                }
            }

            // Survey and image posts render their attachment grid and survey here
            if (item.postType == "survey" || item.postType == "image") {
                if (item.attachmentThumbnail != null) {
                    viewPostContent.visibility = View.VISIBLE
                    val view = PostImageGridView(context).also {
                        viewPostContent.addView(it)
                    }
                    view.bind(navigator, item)
                }
                if (item.survey != null) {
                    viewPostContent.visibility = View.VISIBLE
                    // Marks the survey as voted on the Post object itself before rendering, so the
                    // change stays on the model after the row is recycled.
                    item.survey.voted = true
                    val view = SurveyView(context).also {
                        // When an image grid sits above, the survey gets 8 dp of top padding.
                        if (item.attachmentThumbnail != null) {
                            it.setPadding(0, resources.dpToPx(8f), 0, 0)
                        }
                        viewPostContent.addView(it)
                    }
                    view.renderSurvey(item.survey)
                }
            }

            imageGroupSign.isVisible = item.groupId != null
            groupSignView.isVisible = item.groupId != null

            // A post whose text equals the welcome text hides its text and adds the first-post
            // view after whatever content was already added.
            if (item.text == postManager.welcomeTextWithTag) {
                textView.visibility = View.GONE
                viewPostContent.visibility = View.VISIBLE
                FirstPostItemView(context).also {
                    it.setGender(item.user?.gender())
                    viewPostContent.addView(it)
                }
            }

            // The listener is removed before the checked state is restored, so setting isChecked
            // on a recycled row triggers no leftover listener.
            checkBox.setOnCheckedChangeListener(null)
            checkBox.isChecked = isSelected(item)
            clickableView.setOnClickAction {
                // The checkbox state decides whether a click selects or deselects. The size check
                // lets the fiftieth id in; any further pick only shows a dialog and leaves the row
                // unchecked.
                if (!checkBox.isChecked) {
                    // At most 50 posts can be selected at once
                    if (selectedIds.size < 50) {
                        selectedIds.add(item.id)
                        checkBox.isChecked = true
                        onSelectedItemsChange(selectedIds)
                    } else {
                        AlertDialog.Builder(context)
                                .setMessage(R.string.post_deletion_over_select)
                                .setPositiveButton(R.string.common_got_it, null)
                                .show()
                    }
                } else {
                    selectedIds.remove(item.id)
                    checkBox.isChecked = false
                    onSelectedItemsChange(selectedIds)
                }
            }
        }
    }
}
