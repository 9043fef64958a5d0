/*
 * Binds a post that carries a conference call into one list item: the poster's profile, the post
 * text, the call type with its join button, and a row of participant icons. bindItem hands each
 * post to bindPost, which runs four binders in a fixed order, and each binder looks up its views
 * in itemView by ID on every bind. Background, join and menu clicks are wired once in onAttach.
 * Profile clicks are wired during binding, on each icon through loadProfileIcon, so every icon
 * reports its own user. The member rows are cleared and rebuilt on each bind, so a reused item
 * never keeps icons from an earlier post.
 */
package com.zalvaza.himabu.conferencecallsdialog

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.ui.viewholder.AnimatedProfileIconHolder
import com.zalvaza.himabu.format.getColor
import com.zalvaza.himabu.format.buildUserStatus
import com.zalvaza.himabu.format.nameAndBadge
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.util.loadUserAvatar
import jp.bralevio.android.utils.view.ItemBinding
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.color as getColor
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.lazyNone
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction
import app.imageloader.drawable.RoundedBackgroundDrawable as ButtonBackgroundDrawable
import app.imageloader.drawable.RoundedBackgroundDrawable as ColorShapeDrawable

class ConferenceCallViewHolder(
    private val account: AccountManager,
    private val prefs: AppPreferences,
    private val schoolSystem: SchoolTypeConfig,
    private val onBackgroundClick : () -> Unit,
    private val onProfileClick : (User) -> Unit,
    private val onJoinClick : (Post) -> Unit,
    private val onPopupClick : (Post) -> Unit,
) : ItemBinding<Post>(R.layout.item_conference_call) {

    /**
     * Built from the profile-icon layout on first access and reused for every later bind; only
     * setVip is called on it here.
     */
    private val animatedProfileIconHolder by lazyNone {
        val view = itemView.findViewById<View>(ViewIdResources.layoutProfileIcon)
        AnimatedProfileIconHolder(view, AnimatedProfileIconHolder.IconSize.Medium)
    }

    /**
     * Accepts any Post, with or without a call; bindCallInfo and updateMemberIcons skip their work
     * when conferenceCall is null.
     */
    override fun matches(item: Any) = item is Post

    override fun bindItem(item: Post) = bindPost(item)

    override fun onAttach() {
        with(itemView) {
            findViewById<FrameLayout>(ViewIdResources.layoutBackground).setOnClickAction(onBackgroundClick)
            bindClick(findViewById<TextView>(ViewIdResources.buttonJoin), onJoinClick)
            bindClick(findViewById<ImageView>(ViewIdResources.buttonMenu), onPopupClick)
        }
    }

    // 投稿をバインドする。
    protected fun bindPost(item: Post) {
        bindUserInfo(item)
        bindPostText(item)
        bindCallInfo(item)
        updateMemberIcons(item)
    }

    // 投稿者アイコンとユーザー情報をバインドする。
    private fun bindUserInfo(item: Post) {
        // With no user, the menu, icon, nickname and status views keep whatever the views already
        // hold.
        item.user?.let { user ->
            val isMine = user.id == account.currentUser?.id
            // INVISIBLE rather than GONE keeps the menu's space in the layout, so the row does not
            // shift on the viewer's own posts.
            itemView.findViewById<ImageView>(ViewIdResources.buttonMenu).visibility =
                if (isMine) View.INVISIBLE else View.VISIBLE

            itemView.findViewById<ImageView>(ViewIdResources.imageProfileIcon).loadProfileIcon(user)
                .also { animatedProfileIconHolder.setVip(user.vip) }
            itemView.findViewById<TextView>(ViewIdResources.textNickname).text = user.nameAndBadge(context)
            itemView.findViewById<TextView>(ViewIdResources.textStatus).text = buildUserStatus(
                resources,
                account.currentUser,
                schoolSystem,
                user.schoolType(),
                user.schoolGrade(),
                user.prefecture
            )
            itemView.findViewById<TextView>(ViewIdResources.textStatus).setTextColor(user.schoolType().getColor(context))
        }
    }

    // コール情報をバインドする。
    private fun bindCallInfo(item: Post) {
        // With no call, the call icon, member count and join button keep their previous state.
        item.conferenceCall?.let { call ->
            val iconResId = if (call.isVideo) R.drawable.ic_video else R.drawable.ic_call
            val bgResId = if (call.isVideo) R.color.button_bg_blue else R.color.button_bg_green
            val textResId = if (call.isVideo) R.color.text_blue else R.color.text_green
            // A full call shows the full label and disables the join button.
            val isFull = call.isFull
            val buttonString = context.getString(
                if (isFull) R.string.call_info_full else R.string.call_info_join
            )
            with(itemView.findViewById<ImageView>(ViewIdResources.imageCallIcon)) {
                setImageDrawable(
                    context.getTintedDrawable(iconResId, R.color.ic_1_on_dark)
                )
                background = ColorShapeDrawable(resources, bgResId)
            }
            itemView.findViewById<TextView>(ViewIdResources.textMember).apply {
                setTextColor(context.getColor(textResId))
                text = context.getString(R.string.call_info_joining_amount, call.participantCount)
            }
            itemView.findViewById<TextView>(ViewIdResources.buttonJoin).apply {
                background = ButtonBackgroundDrawable(resources, bgResId)
                text = buttonString
                isEnabled = !isFull
            }
        }
    }

    // 投稿のテキスト情報をバインドする。
    private fun bindPostText(item: Post) {
        // The flat-size preference forces step 0, ignoring the post's own size.
        val fontSize = if (prefs.flatFontSizeEnabled) 0 else item.fontSize
        itemView.findViewById<TextView>(ViewIdResources.textPost).apply {
            // Each size step adds 2sp to a 13sp base, so step 0 gives 13sp and step 2 gives 17sp.
            textSize = 13f + (2f * fontSize)
            // The flat-colour preference overrides the post's colour with black.
            setTextColor(context.getColor(if (prefs.flatFontColorEnabled) R.color.black else item.textColorId))
            // Null or empty text falls back to the welcome string, so the text view is never left
            // blank.
            text = if (item.text.isNullOrEmpty()) {
                context.getString(R.string.call_info_welcome)
            } else {
                item.text
            }
        }
    }

    // メンバーアイコンを更新する。6名まで同じ段に表示して、それ以後は2段目に表示する。
    private fun updateMemberIcons(item: Post) {
        val layoutMember1 = itemView.findViewById<LinearLayout>(ViewIdResources.layoutMember1)
        val layoutMember2 = itemView.findViewById<LinearLayout>(ViewIdResources.layoutMember2)
        // The second row is hidden before the rebuild and shown again only when a seventh member
        // is added.
        layoutMember2.visibility = View.GONE
        layoutMember1.removeAllViews()
        layoutMember2.removeAllViews()
        // Indices 0 to 5 go into the first row and the rest into the second, which has no cap; for
        // example, 8 users give 6 icons in the first row and 2 in the second.
        item.conferenceCall?.conferenceCallUsers?.forEachIndexed { i, user ->
            val size = context.dpToPx(30f)
            val params = LinearLayout.LayoutParams(size, size).also {
                it.setMargins(context.dpToPx(3f), 0, context.dpToPx(3f), 0)
            }
            val imageView = ImageView(context)
            imageView.loadProfileIcon(user)
            imageView.layoutParams = params
            if (i < 6) {
                layoutMember1.addView(imageView)
            } else {
                layoutMember2.apply {
                    visibility = View.VISIBLE
                    addView(imageView)
                }
            }
        }
    }

    // プロフィールアイコンをロードして、クリックリスナーを登録する。
    private fun ImageView.loadProfileIcon(user: User) {
        loadUserAvatar(user)
        setOnClickAction { onProfileClick(user) }
    }

    companion object
}
