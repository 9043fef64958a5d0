/*
 * Fills one swipeable page with a single user: avatar, VIP icon, cover image, name, status line,
 * bio and one action button. Tap handlers that are the same for every user are set once when the
 * view attaches. Everything that depends on the item is refreshed on each bind, including the
 * action button's handler, because its target depends on whether the shown user is the signed-in
 * account. A wrapper without a user leaves the page hidden.
 */
package com.zalvaza.himabu.himachat

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.api.response.UserWrapper
import com.zalvaza.himabu.format.getColor
import com.zalvaza.himabu.format.buildUserStatus
import com.zalvaza.himabu.format.nameAndBadge
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.ui.viewholder.AnimatedProfileIconHolder
import com.zalvaza.himabu.util.loadImageFromUrl
import com.zalvaza.himabu.util.loadUserAvatar
import jp.bralevio.android.utils.view.ItemBinding
import jp.bralevio.android.utils.view.lazyNone
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction

class HimaUsersAdapter(
    private val account: AccountManager,
    private val schoolSystem: SchoolTypeConfig,
    private val onBackgroundClick: () -> Unit,
    private val onProfileClick: (UserWrapper) -> Unit,
    private val onChatClick: (UserWrapper) -> Unit,
    private val onPopupClick: (UserWrapper) -> Unit
) : ItemBinding<UserWrapper>(R.layout.item_hima_user) {

    /**
     * Built on first access, so the icon container is looked up only after itemView exists, and
     * the holder is then reused on every bind.
     */
    private val animatedProfileIconHolder by lazyNone {
        AnimatedProfileIconHolder(
            itemView.findViewById(R.id.layoutProfileIcon),
            AnimatedProfileIconHolder.IconSize.Medium,
        )
    }

    /**
     * These listeners do not depend on the bound item, so they are set once per view rather than
     * in bind.
     */
    override fun onAttach() {
        itemView.findViewById<FrameLayout>(R.id.layoutBackground).setOnClickAction(onBackgroundClick)
        itemView.findViewById<ImageView>(R.id.imageProfileIcon)
            .bindClick(onProfileClick)

        itemView.findViewById<ImageView>(R.id.buttonMenu)
            .bindClick(onPopupClick)
    }

    override fun bind(item: UserWrapper) {
        // A wrapper without a user hides this item's views.
        val user = item.user
        itemView.isVisible = user != null
        if (user == null) return
        itemView.findViewById<ImageView>(R.id.imageProfileIcon)
            .loadUserAvatar(user)

        animatedProfileIconHolder.setVip(user.vip)

        itemView.findViewById<ImageView>(R.id.imageCover)
            .loadImageFromUrl(user.coverImageThumbnail)

        itemView.findViewById<TextView>(R.id.textNickname)
            .text = user.nameAndBadge(context)

        // This is null when no account is signed in; isMe is then false and the status line is
        // built with a null viewer.
        val currentUser = account.currentUser
        val schoolType = user.schoolType()
        itemView.findViewById<TextView>(R.id.textStatus).run {
            text = buildUserStatus(
                resources,
                currentUser,
                schoolSystem,
                schoolType,
                user.schoolGrade(),
                user.prefecture
            )
            // The colour follows the shown user's school type, not the viewer's.
            setTextColor(schoolType.getColor(context))
        }

        itemView.findViewById<TextView>(R.id.textBio).run {
            // A null biography and an empty one both show the placeholder string.
            text = user.biography?.takeIf { it.isNotEmpty() }
                ?: this@HimaUsersAdapter.context.getString(R.string.common_no_select)
        }

        // For example, if the viewer's id equals the user's id, the menu is hidden and the button
        // opens the profile; otherwise the menu shows and the button opens chat.
        val isMe = currentUser != null && user.id == currentUser.id
        itemView.findViewById<ImageView>(R.id.buttonMenu).isVisible = !isMe

        itemView.findViewById<TextView>(R.id.buttonAction).run {
            setText(if (isMe) R.string.chat_hima_see_my_profile else R.string.chat_hima_chat_to_user)

            // The handler is replaced on every bind, so a reused view does not keep the previous
            // item's target.
            setOnClickAction {
                if (isMe) {
                    onProfileClick(item)
                } else {
                    onChatClick(item)
                }
            }
        }
    }

    /**
     * Any UserWrapper is accepted, including one with a null user, which bind then hides.
     */
    override fun matches(item: Any): Boolean {
        return item is UserWrapper
    }
}
