package com.zalvaza.himabu.useraction

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.format.buildUserStatus
import com.zalvaza.himabu.format.nameAndBadge
import com.zalvaza.himabu.format.getColor as textColor
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.ui.viewholder.AnimatedProfileIconHolder
import com.zalvaza.himabu.ui.viewholder.FollowButton
import com.zalvaza.himabu.util.loadUserAvatar
import jp.bralevio.android.utils.view.lazyNone
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener

/**
 * The constructor is private, so holders come only from create, which inflates the row layout;
 * views are looked up once here and reused on every bind.
 */
class UserActionViewHolder private constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val profileIcon: ImageView = itemView.findViewById(ViewIdResources.imageProfileIcon)
    private val profileIconLayout: View = itemView.findViewById(ViewIdResources.layoutProfileIcon)
    private val nameText: TextView = itemView.findViewById(ViewIdResources.textName)
    private val statusText: TextView = itemView.findViewById(ViewIdResources.textStatus)
    private val contentView: ViewGroup = itemView.findViewById<ConstraintLayout>(ViewIdResources.viewContent)
    val actionButton: View = itemView.findViewById<FrameLayout>(ViewIdResources.actionButton)
    private val actionMenuController = FollowButton(actionButton, false, {})
    /**
     * Built on first access in bind rather than at construction, wrapping the icon layout at the
     * small icon size.
     */
    private val animatedProfileIconHolder by lazyNone {
        AnimatedProfileIconHolder(
            profileIconLayout,
            AnimatedProfileIconHolder.IconSize.Small
        )
    }

    /**
     * Defaults to a no-op; the click listener reads this property when tapped, so a handler
     * assigned after bind still receives the click.
     */
    var onActionClick: (User) -> Unit = {}

    /**
     * Each call overwrites every displayed field, so a recycled holder keeps nothing from the user
     * it showed before.
     */
    fun bind(account: AccountManager, schoolSystem: SchoolTypeConfig, user: User) {
        val context = itemView.context
        val resources = context.resources
        nameText.text = user.nameAndBadge(context)
        profileIcon.loadUserAvatar(user)
        animatedProfileIconHolder.setVip(user.vip)
        // The status line depends on the viewer as well as the shown user's school type, grade and
        // prefecture.
        statusText.text = buildUserStatus(resources,
            account.currentUser,
            schoolSystem,
            user.schoolType(),
            user.schoolGrade(),
            user.prefecture
        )
        statusText.setTextColor(user.schoolType().textColor(context))
        // The listener is replaced on each bind and captures this user, so after recycling, taps
        // report the newly bound user; throttling limits rapid repeat taps.
        contentView.setOnThrottledClickListener {
            onActionClick(user)
        }
        // bind only pushes the user's follow state into the button controller.
        actionMenuController.setState(FollowButton.FollowState.fromUser(user))
    }

    companion object {
        fun create(parent: ViewGroup): UserActionViewHolder {
            // attachToRoot is false because RecyclerView attaches the view itself; parent is
            // passed so its layout params apply.
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_user_action, parent, false)
            return UserActionViewHolder(view)
        }
    }
}
