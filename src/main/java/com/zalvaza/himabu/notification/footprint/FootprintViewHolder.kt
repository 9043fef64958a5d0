/*
 * Binds one footprint row: the avatar with its VIP state on the animated icon, the name and badge,
 * status text coloured by school type, the relative visit time, and an action button. The button's
 * state and its click handler come from functions the owner passes in, so the holder has no mode
 * logic of its own.
 */
package com.zalvaza.himabu.notification.footprint

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.qr.util.TimeFormat
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.ui.viewholder.FollowButton
import com.zalvaza.himabu.ui.viewholder.AnimatedProfileIconHolder
import com.zalvaza.himabu.format.buildUserStatus
import com.zalvaza.himabu.format.getColor
import com.zalvaza.himabu.format.nameAndBadge
import com.zalvaza.himabu.model.Footprint
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.util.loadUserAvatar
import jp.bralevio.android.utils.view.ItemBinding
import jp.bralevio.android.utils.view.lazyNone

class FootprintViewHolder(
    private val account: AccountManager,
    private val schoolSystem: SchoolTypeConfig,
    private val getActionButtonType: (Footprint) -> FollowButton.FollowState,
    private val onItemClick: (Footprint) -> Unit,
    private val onActionClick: (Footprint) -> Unit
) : ItemBinding<Footprint>(R.layout.item_footprint) {

    /**
     * Created on first use. The click reads currentItem when it happens, so a recycled holder acts
     * on the row it is bound to at that moment.
     */
    private val actionButtonHolder by lazyNone {
        FollowButton(itemView.findViewById<FrameLayout>(ViewIdResources.actionButton), false) { onActionClick(currentItem) }
    }

    private val animatedProfileIconHolder by lazyNone {
        AnimatedProfileIconHolder(itemView.findViewById<View>(ViewIdResources.layoutProfileIcon), AnimatedProfileIconHolder.IconSize.Small)
    }

    override fun onAttach() {
        // Row clicks are wired once on attach, not on every bind.
        bindClick(itemView, onItemClick)
    }

    override fun bindItem(item: Footprint) {
        val user = item.user!!
        itemView.findViewById<ImageView>(ViewIdResources.imageProfileIcon).loadUserAvatar(user)
        animatedProfileIconHolder.setVip(user.vip)
        itemView.findViewById<TextView>(ViewIdResources.textName).text = user.nameAndBadge(context)
        itemView.findViewById<TextView>(ViewIdResources.textStatus).text = buildUserStatus(itemView.resources,
            account.currentUser, schoolSystem, user.schoolType(), user.schoolGrade(), user.prefecture
        )
        itemView.findViewById<TextView>(ViewIdResources.textStatus).setTextColor(user.schoolType().getColor(context))
        // The relative time string is inserted into a localized template.
        val visitTimeString = TimeFormat.formatRelative(item.visitedAt)
        itemView.findViewById<TextView>(ViewIdResources.textVisitTime).text = context.getString(R.string.footprint_visited_time, visitTimeString)
        // Recomputed on every bind, so a re-render after a follow toggle updates the button.
        actionButtonHolder.setState(getActionButtonType(item))
    }

    /**
     * Accepts any Footprint and nothing else.
     */
    override fun matches(item: Any): Boolean {
        return item is Footprint
    }
}
