/*
 * Renders a user row whose trailing controls are either a single action button or an accept/reject
 * pair, as chosen by the caller's lambdas. onAttach wires the click handlers and styles the
 * accept/reject icons, none of which depend on the bound user. bindItem asks getActionButtonType
 * and isAcceptRejectVisible about each user to pick which controls show, then fills in the name,
 * avatar, VIP state and a status line. The action button's holder is built on first use, and its
 * click reports currentItem, the user bound at that moment.
 */
package com.zalvaza.himabu.items

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import app.imageloader.drawable.RoundedBackgroundDrawable as BorderDrawable
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.ui.viewholder.FollowButton
import com.zalvaza.himabu.ui.viewholder.AnimatedProfileIconHolder
import com.zalvaza.himabu.format.getColor
import com.zalvaza.himabu.format.buildUserStatus
import com.zalvaza.himabu.format.nameAndBadge
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.util.loadUserAvatar
import jp.bralevio.android.utils.view.ItemBinding
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.lazyNone

class UserActionItemHolder(
    private val account: AccountManager,
    private val schoolSystem: SchoolTypeConfig,
    private val isAcceptRejectVisible: (User) -> Boolean = { false },
    private val getActionButtonType: (User) -> FollowButton.FollowState? = { null },
    private val onItemClick: (User) -> Unit = {},
    private val onItemLongClick: (User) -> Boolean = { false },
    private val onActionClick: (User) -> Unit = {},
    private val onAcceptClick: (User) -> Unit = {},
    private val onRejectClick: (User) -> Unit = {}
) : ItemBinding<User>(R.layout.item_user_action) {

    // Content clicks and long clicks go to onItemClick and onItemLongClick, and the two icon
    // buttons go to onAcceptClick and onRejectClick. Their icons and borders are the same for
    // every user, so bindItem never touches them.
    override fun onAttach() {
        itemView.findViewById<ConstraintLayout>(ViewIdResources.viewContent)
            .onClick(onItemClick)
        itemView.findViewById<ConstraintLayout>(ViewIdResources.viewContent)
            .onLongClick(onItemLongClick)
        itemView.findViewById<ImageView>(ViewIdResources.imageAccept).apply {
            onClick(onAcceptClick)
            setImageDrawable(context.getTintedDrawable(R.drawable.ic_check, R.color.ic_blue))
            // A 1f stroke in the button's own colour family is drawn over a surface fill; the
            // reject button below mirrors this in red.
            background = BorderDrawable(resources, R.color.surface, R.color.button_border_blue, strokeWidth = 1f)
        }
        itemView.findViewById<ImageView>(ViewIdResources.imageReject).apply {
            onClick(onRejectClick)
            setImageDrawable(context.getTintedDrawable(R.drawable.ic_close, R.color.ic_red))
            background = BorderDrawable(resources, R.color.surface, R.color.button_border_red, strokeWidth = 1f)
        }
    }

    // This is only touched in bindItem when a button type exists, so rows that never show the
    // button never build a FollowButton.
    private val actionButtonHolder: FollowButton by lazyNone {
        FollowButton(itemView.findViewById<FrameLayout>(ViewIdResources.actionButton), false) {
            onActionClick(currentItem)
        }
    }

    private val animatedProfileIconHolder: AnimatedProfileIconHolder by lazyNone {
        AnimatedProfileIconHolder(itemView.findViewById<View>(ViewIdResources.layoutProfileIcon), AnimatedProfileIconHolder.IconSize.Small)
    }

    override fun matches(item: Any): Boolean {
        return item is User
    }

    override fun bindItem(item: User) {
        val actionButtonType = getActionButtonType(item)
        val acceptRejectVisibility = isAcceptRejectVisible(item)

        // With a null type the holder keeps its earlier state, but the container is hidden on the
        // next line, so that stale state never shows.
        if (actionButtonType != null) {
            actionButtonHolder.setState(actionButtonType)
        }
        // The accept/reject pair wins over the action button. Example: type = a follow state with
        // acceptReject = true shows only accept and reject. Type = null with acceptReject = false
        // shows no trailing control at all.
        itemView.findViewById<FrameLayout>(ViewIdResources.actionButton).isVisible = !acceptRejectVisibility && actionButtonType != null
        itemView.findViewById<ImageView>(ViewIdResources.imageAccept).isVisible = acceptRejectVisibility
        itemView.findViewById<ImageView>(ViewIdResources.imageReject).isVisible = acceptRejectVisibility
        itemView.findViewById<TextView>(ViewIdResources.textName).text = item.nameAndBadge(context)
        itemView.findViewById<ImageView>(ViewIdResources.imageProfileIcon)
            .loadUserAvatar(item)
        animatedProfileIconHolder.setVip(item.vip)
        itemView.findViewById<TextView>(ViewIdResources.textStatus).apply {
            // The status is built relative to the signed-in account's user, from the item's school
            // type, grade and prefecture.
            text = buildUserStatus(
                this@UserActionItemHolder.resources,
                account.currentUser,
                schoolSystem,
                item.schoolType(),
                item.schoolGrade(),
                item.prefecture
            )
            // The text colour follows the item's school type, so rows of different school types
            // are tinted differently.
            setTextColor(item.schoolType().getColor(this@UserActionItemHolder.context))
        }
    }
}
