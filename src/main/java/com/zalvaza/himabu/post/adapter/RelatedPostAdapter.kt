/*
 * Shows the related posts through PostAdapter and adds up to two footer rows after them: a
 * conversation link whenever post is non-null, and a group link after it when post also has a
 * groupId. getItemCount adds the footers to the base count, and getItemViewType gives them the
 * last positions. onCreateViewHolder inflates one shared layout into a separate holder class per
 * footer, and onBindViewHolder tells the footers apart by that class to set the title and click
 * callback. All other positions and holders go to PostAdapter.
 */
package com.zalvaza.himabu.post.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.upstream.DataSource
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.model.Survey
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.navigation.Navigator
import com.zalvaza.himabu.post.PostManager
import com.zalvaza.himabu.post.customview.SurveyView
import com.zalvaza.himabu.post.viewholder.PostItemViewHolder
import com.zalvaza.himabu.post.viewholder.ReplyInfoPopup
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.video.EditorState
import com.zalvaza.himabu.youtube.YoutubeRepository
import jp.bralevio.android.ads.banner.AdDisplayController as AdItemLoader

class RelatedPostAdapter(
    adItemLoader: AdItemLoader,
    account: AccountManager,
    schoolSystem: SchoolTypeConfig,
    youtube: YoutubeRepository,
    lifecycle: Lifecycle,
    navigator: Navigator,
    videoPlayback: EditorState,
    videoDataSourceFactory: DataSource.Factory,
    postManager: PostManager,
    postReplyInfoViewHolder: ReplyInfoPopup,
    prefs: AppPreferences,
    private val onShowConversationClick: () -> Unit,
    private val onShowGroupClick: () -> Unit,
    private val post: Post?,
    isReported: (Post) -> Boolean,
    onReportedClick: (Post) -> Unit,
    onReplyClick: (Post) -> Unit,
    onRepostClick: (Post) -> Unit,
    onItemClick: (Post) -> Unit,
    onCallClick: (Post) -> Unit,
    onProfileClick: (User) -> Unit,
    onLikeClick: (Post, PostItemViewHolder) -> Unit,
    onDeletePinClick: () -> Unit,
    onShareClick: (Post) -> Unit,
    onSurveyVoteClick: (SurveyView, Survey, Long) -> Unit,
    onOtherButtonClick: (Post) -> Unit,
    onPostingResendClick: (Post) -> Unit,
    onPostingRemoveClick: (Post) -> Unit
) : PostAdapter(
    adItemLoader,
    account,
    schoolSystem,
    youtube,
    lifecycle,
    navigator,
    videoDataSourceFactory,
    postManager,
    postReplyInfoViewHolder,
    prefs,
    videoPlayback,
    isReported,
    onReportedClick,
    onReplyClick,
    onRepostClick,
    onItemClick,
    onCallClick,
    onProfileClick,
    onLikeClick,
    onDeletePinClick,
    onShareClick,
    onSurveyVoteClick,
    onOtherButtonClick,
    onPostingResendClick,
    onPostingRemoveClick
) {

    override fun getItemCount(): Int {
        // For example, 10 base rows and a post with a groupId give 12.
        var count = super.getItemCount()

        if (post != null) {
            ++count
        }

        // A groupId needs a non-null post, so the group footer never shows without the
        // conversation footer.
        if (post?.groupId != null) {
            ++count
        }

        return count
    }

    // Footers sit after the posts: the group link last, the conversation link just before it.
    override fun getItemViewType(position: Int): Int {
        if (post?.groupId != null) {
            // With itemCount 12, position 11 is the group footer and position 10 the conversation
            // footer.
            if (position == itemCount - 1) {
                return VIEW_TYPE_GROUP_FOOTER
            } else if (position == itemCount - 2) {
                return VIEW_TYPE_CONVERSATION_FOOTER
            }
        } else {
            // Without a groupId, only the last position is a footer.
            if (post != null && position == itemCount - 1) {
                return VIEW_TYPE_CONVERSATION_FOOTER
            }
        }

        // Positions below the footers are those PostAdapter already counts.
        return super.getItemViewType(position)
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Title and click listener are set again on each bind, replacing the listener of a
        // recycled row.
        when(holder) {
            is ConversationFooterHolder -> {
                holder.titleView.text = holder.itemView.context.getString(R.string.post_show_all_conversation_post)
                holder.itemView.setOnClickListener {
                    onShowConversationClick?.invoke()
                }
            }
            is GroupFooterHolder -> {
                holder.titleView.text = holder.itemView.context.getString(R.string.post_show_group)
                holder.itemView.setOnClickListener {
                    onShowGroupClick?.invoke()
                }
            }
        }

        // Runs for footer rows too; PostAdapter binds post data only for a PostItemViewHolder.
        super.onBindViewHolder(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            // Both footers inflate the same layout; only the holder class tells them apart at bind
            // time.
            VIEW_TYPE_CONVERSATION_FOOTER -> {
                val view = inflater.inflate(R.layout.item_post_relate_footer, parent, false)
                ConversationFooterHolder(view)
            }
            VIEW_TYPE_GROUP_FOOTER -> {
                val view = inflater.inflate(R.layout.item_post_relate_footer, parent, false)
                GroupFooterHolder(view)
            }
            else -> {
                super.onCreateViewHolder(parent, viewType)
            }
        }
    }

    class ConversationFooterHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The footer layout must contain a TextView with id title.
         */
        val titleView: TextView = itemView.findViewById(R.id.title)
    }

    class GroupFooterHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.title)
    }

    companion object {
        /**
         * Both values must differ from PostAdapter's post type 0 and from any type its ad rows
         * use.
         */
        private const val VIEW_TYPE_CONVERSATION_FOOTER = 1234
        private const val VIEW_TYPE_GROUP_FOOTER = 5678
    }
}
