/*
 * Extends the post timeline adapter with up to two fixed label rows inserted right after the first
 * row: an optional tappable "show group" row and a "reposted by others" row. getItemCount grows
 * the base count, and getItemViewType gives the inserted positions their own view types.
 * toDataPosition shifts every other position back so the base class sees its own indices.
 * onCreateViewHolder builds the label holders itself and delegates all other view types to the
 * base class.
 */
package com.zalvaza.himabu.post.adapter

import android.view.LayoutInflater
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
import jp.bralevio.android.ads.banner.AdDisplayController
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction

/**
 * 先頭にヘッダーを持つタイムラインアダプター
 */
class PostHeaderAdapter(
    adItemLoader: AdDisplayController,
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
    isReported: (Post) -> Boolean, // 報告済みかどうか
    onReportedClick: (Post) -> Unit, // 報告済みボタンがクリックされた時の処理
    onReplyClick: (Post) -> Unit, // 返信ボタンがクリックされた時の処理
    onRepostClick: (Post) -> Unit, // 転送ボタンがクリックされた時の処理
    onItemClick: (Post) -> Unit, // 投稿がクリックされた時の処理
    onCallClick: (Post) -> Unit, // 通話ボタンがクリックされた時の処理
    onProfileClick: (User) -> Unit, // プロフィールがクリックされた時の処理
    onLikeClick: (Post, holder: PostItemViewHolder) -> Unit, // いいねボタンがクリックされた時の処理
    onDeletePinClick: () -> Unit, // ピン削除がクリックされた時の処理
    onShareClick: (Post) -> Unit, // シェアボタンがクリックされた時の処理
    onSurveyVoteClick: (SurveyView, Survey, Long) -> Unit, // アンケート投票ボタンがクリックされた時の処理
    onOtherButtonClick: (Post) -> Unit, // その他ボタンがクリックされた時の処理
    onPostingResendClick: (Post) -> Unit, // 送信途中の投稿の再送信ボタンがクリックされた時の処理
    onPostingRemoveClick: (Post) -> Unit, // 投稿処理からの投稿の削除ボタンがクリックされた時の処理

    private val showGroupHeader: Boolean,
    private val onShowGroupClick: () -> Unit,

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
    onPostingRemoveClick,
) {

    // Row 0 passes through unchanged, and later rows shift back by the label count. With
    // showGroupHeader true, positions 3 and 4 map to 1 and 2. Without it, position 2 maps to 1.
    private fun toDataPosition(position: Int): Int {
        val headerCount = if (showGroupHeader) 2 else 1
        return if (position == 0) position else position - headerCount
    }

    // Rows are added only when posts is non-empty. One is added for the group label if
    // showGroupHeader is set, and one for the repost label only when there is more than one post.
    // For example, with the group label on and three posts the base count grows by 2, and with one
    // post by 1.
    override fun getItemCount(): Int {
        val count = super.getItemCount()
        return if (posts.isNotEmpty()) {
            count + (if (showGroupHeader) 1 else 0) + if (posts.size > 1) 1 else 0
        } else {
            count
        }
    }

    // Position 0 always comes from the base class, since toDataPosition(0) is 0. Positions 1 and
    // 2, or just 1, are the label rows, and every other position gets a base view type at its
    // shifted index.
    override fun getItemViewType(position: Int): Int {
        return if (showGroupHeader) {
            when (position) {
                1 -> POST_SHOW_GROUP_HEADER
                2 -> REPOSTED_USERS_HEADER
                else -> super.getItemViewType(toDataPosition(position))
            }
        } else {
            when (position) {
                0 -> super.getItemViewType(position)
                1 -> REPOSTED_USERS_HEADER
                else -> super.getItemViewType(toDataPosition(position))
            }
        }
    }

    // Every position, label rows included, is forwarded to the base binder with the shifted index.
    // The label holders set their text when created.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, toDataPosition(position))
    }

    // Both label layouts are cast to TextView, so each layout's root must be a TextView or this
    // cast throws ClassCastException.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            POST_SHOW_GROUP_HEADER -> {
                val view = inflater.inflate(
                    R.layout.item_post_show_group_header,
                    parent,
                    false,
                ) as TextView
                ShowGroupHeaderHolder(view, onShowGroupClick)
            }

            REPOSTED_USERS_HEADER -> {
                val view = inflater.inflate(
                    R.layout.item_common_header,
                    parent,
                    false,
                ) as TextView
                RepostOthersHeaderHolder(view)
            }

            else -> {
                super.onCreateViewHolder(parent, viewType)
            }
        }
    }

    private class ShowGroupHeaderHolder(
        textTitle: TextView,
        onShowGroupClick: () -> Unit,
    ) : RecyclerView.ViewHolder(textTitle) {
        /**
         * Text and click handler are set once at creation, so the row stays the same however often
         * it is bound.
         */
        init {
            textTitle.text = textTitle.context.getString(R.string.post_show_group)
            textTitle.setOnClickAction(onShowGroupClick)
        }
    }

    private class RepostOthersHeaderHolder(
        textTitle: TextView,
    ) : RecyclerView.ViewHolder(textTitle) {
        init {
            textTitle.text = textTitle.context.getString(R.string.post_repost_others)
        }
    }

    // These values are matched in onCreateViewHolder before delegating. They must differ from
    // every view type PostAdapter returns, or its rows would be built as label rows.
    private companion object {
        const val REPOSTED_USERS_HEADER = 22222
        const val POST_SHOW_GROUP_HEADER = 11111
    }
}
