/*
 * Extends the post timeline adapter with two optional extras. One is a header row holding a
 * horizontal list, driven by a separately supplied BindingAdapter. The other is an ad card row
 * that can show a first-post promotion banner. The nested adapter is attached to the header's
 * RecyclerView at bind time. A data observer on it rebinds the header row whenever that list
 * reports a full change. The ad card's look is decided on every bind by asking the presenter, so
 * the banner can appear or vanish without rebuilding the adapter.
 */
package com.zalvaza.himabu.post.adapter

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.upstream.DataSource
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.feed.adapter.AdInsertingAdapter
import com.zalvaza.himabu.feed.adapter.HeaderAdapter
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.model.Survey
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.navigation.Navigator
import com.zalvaza.himabu.post.PostManager
import com.zalvaza.himabu.post.customview.SurveyView
import com.zalvaza.himabu.post.timeline.TimelineContract
import com.zalvaza.himabu.post.viewholder.PostItemViewHolder
import com.zalvaza.himabu.post.viewholder.ReplyInfoPopup
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.video.EditorState
import com.zalvaza.himabu.youtube.YoutubeRepository
import app.imageloader.drawable.RoundedBackgroundDrawable
import jp.bralevio.android.ads.banner.AdDisplayController
import jp.bralevio.android.utils.view.BindingAdapter
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener

/**
 * The callback parameters go to PostAdapter unchanged. This class adds only the nested list, its
 * title resource, the presenter consulted for the banner and the banner click handler.
 */
class PostBannerAdapter(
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
    private val adapter: BindingAdapter?,
    private val titleResId: Int,
    private val presenter: TimelineContract.TimelinePresenter,
    private val showBanner: Boolean,
    private val onFirstPostPromoteBannerClick: () -> Unit,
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
    hasHeader: Boolean,
    onLikesCountClick: (Post) -> Unit = {}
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

    hasHeader,
    onLikesCountClick
) {

    private var headerVisible = true

    init {
        // Only onChanged is overridden, so the header refreshes after notifyDataSetChanged on the
        // nested adapter. Range notifications such as item inserts fall to RecyclerView's default
        // no-op methods and do not rebind it.
        adapter?.registerAdapterDataObserver(
            object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() {
                    // Rebinds row 0, the row bound as the header, so its visibility rules below
                    // are re-evaluated against the nested list's new contents.
                    this@PostBannerAdapter.notifyItemChanged(0)
                }
            }
        )
    }

    // The banner-users layout is used only when a nested adapter was given, and 0 is returned
    // otherwise. The header branch of onBindViewHolder is likewise skipped without an adapter.
    override val headerLayout: Int
        get() = if (adapter != null) {
            R.layout.item_banner_users
        } else {
            0
        }

    // The flag fixed at construction decides whether the ad card uses the banner container at all.
    // Whether the promotion banner inside it is visible is decided per bind by
    // presenter.showBanner().
    override fun getAdCardLayout(): Int =
        if (showBanner) {
            R.layout.item_custom_banner_container
        } else {
            0
        }

    override val isEnabled: Boolean get() = headerVisible

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        if (holder is HeaderAdapter.HeaderViewHolder && adapter != null) {
            val context = holder.itemView.context
            val recycleView: RecyclerView = holder.itemView.findViewById(R.id.recycleView)
            val listTitle: TextView = holder.itemView.findViewById(R.id.listTitle)

            // An empty nested list hides the title, the list and the divider together. For
            // example, after the nested adapter is cleared and notifyDataSetChanged fires, the
            // observer rebinds row 0 and all three become GONE.
            val hasItems = adapter.items.isNotEmpty()
            listTitle.text = context.getString(titleResId)
            listTitle.visibility = if (hasItems) View.VISIBLE else View.GONE
            // The adapter and layout manager are set only when this holder's RecyclerView doesn't
            // already hold this adapter. Repeated rebinds therefore don't replace the layout
            // manager and lose the horizontal scroll position.
            if (recycleView.adapter != adapter) {
                recycleView.adapter = adapter
                recycleView.layoutManager = LinearLayoutManager(
                    context,
                    LinearLayoutManager.HORIZONTAL,
                    false,
                )
                recycleView.setHasFixedSize(true)
            }
            recycleView.visibility = if (hasItems) View.VISIBLE else View.GONE
            holder.itemView.findViewById<View>(R.id.viewDivider).visibility =
                if (hasItems) View.VISIBLE else View.GONE
        }

        if (holder is AdInsertingAdapter.AdCardViewHolder) {
            // With no banner the card gets a white background and a visible divider. With a
            // banner, the background is transparent and the divider hidden.
            val noBanner = !presenter.showBanner()
            holder.itemView.setBackgroundColor(if (noBanner) Color.WHITE else Color.TRANSPARENT)
            holder.containerView.findViewById<View>(ViewIdResources.viewDivider).visibility = if (noBanner) View.VISIBLE else View.GONE
            holder.containerView.findViewById<ConstraintLayout>(ViewIdResources.viewBannerFirstPostPromote).let {
                it.visibility = if (presenter.showBanner()) View.VISIBLE else View.GONE
                // Styling and the click handler are applied only while the presenter says to show
                // the banner. Otherwise the view is just set to GONE.
                if (presenter.showBanner()) {
                    it.background = RoundedBackgroundDrawable(
                        it.resources,
                        R.color.button_bg_blue,
                        cornerRadius = 5f,
                    )
                    // The label inside the banner gets its own white rounded background, drawn
                    // from the same resources as the blue banner's 5f-radius background.
                    holder.containerView.findViewById<TextView>(ViewIdResources.textLabel).background = RoundedBackgroundDrawable(
                        it.resources,
                        com.bralevio.webrtclib.R.color.white,
                    )
                    it.setOnThrottledClickListener {
                        onFirstPostPromoteBannerClick()
                    }
                }
            }
        }
    }
}
