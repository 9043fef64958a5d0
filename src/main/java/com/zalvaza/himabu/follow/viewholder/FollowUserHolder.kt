package com.zalvaza.himabu.follow.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.format.buildUserStatus
import com.zalvaza.himabu.format.getColor
import com.zalvaza.himabu.format.nameAndBadge
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.ui.viewholder.AnimatedProfileIconHolder
import com.zalvaza.himabu.ui.viewholder.FollowButton
import com.zalvaza.himabu.util.loadUserAvatar
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction

/**
 * One user row with a follow button. The clicks report the user bound at the moment of the
 * click; the follow click also passes this holder, so the caller can rebind it once the follow
 * state has changed.
 */
class FollowUserHolder(
    parent: ViewGroup,
    private val onUserClick: (User) -> Unit,
    private val onFollowClick: (User, FollowUserHolder) -> Unit
) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_user_action, parent, false)) {

    private var user: User? = null

    private val followButton = FollowButton(itemView.findViewById<FrameLayout>(ViewIdResources.actionButton), false) {
        user?.let { onFollowClick(it, this) }
    }

    private val animatedProfileIconHolder =
        AnimatedProfileIconHolder(itemView.findViewById<View>(ViewIdResources.layoutProfileIcon), AnimatedProfileIconHolder.IconSize.Small)

    init {
        itemView.findViewById<View>(ViewIdResources.viewContent).setOnClickAction {
            user?.let(onUserClick)
        }
        itemView.findViewById<ImageView>(ViewIdResources.imageAccept).isVisible = false
        itemView.findViewById<ImageView>(ViewIdResources.imageReject).isVisible = false
    }

    /**
     * The signed-in user sees no follow button on their own row; the status text is worked out
     * against the signed-in user.
     */
    fun bind(account: AccountManager, schoolSystem: SchoolTypeConfig, user: User) {
        this.user = user
        val context = itemView.context
        val me = account.currentUser
        itemView.findViewById<TextView>(ViewIdResources.textName).text = user.nameAndBadge(context)
        itemView.findViewById<ImageView>(ViewIdResources.imageProfileIcon).loadUserAvatar(user)
        animatedProfileIconHolder.setVip(user.vip)
        itemView.findViewById<TextView>(ViewIdResources.textStatus).apply {
            text = buildUserStatus(
                itemView.resources, me, schoolSystem, user.schoolType(), user.schoolGrade(), user.prefecture
            )
            setTextColor(user.schoolType().getColor(context))
        }
        val isMe = me != null && me.id == user.id
        itemView.findViewById<FrameLayout>(ViewIdResources.actionButton).isVisible = !isMe
        if (!isMe) {
            followButton.setState(FollowButton.FollowState.fromUser(user))
        }
    }
}
