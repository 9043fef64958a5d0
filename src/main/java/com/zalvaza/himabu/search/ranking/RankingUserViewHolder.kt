/*
 * Fills one ranking row: the rank as a number or as an icon for the top three, and the ranked
 * user's name, avatar, VIP state, status line and follower count. Each bind calls bindRank and
 * then bindUser. The constructor's user is the viewing account, not the row's user, and is used
 * only to build the status text. The animated icon holder is created on the first bindUser call,
 * not when the holder is constructed.
 */
package com.zalvaza.himabu.search.ranking

import android.view.View
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ui.viewholder.AnimatedProfileIconHolder
import com.zalvaza.himabu.format.buildUserStatus
import com.zalvaza.himabu.format.getColor
import com.zalvaza.himabu.format.nameAndBadge
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.util.loadUserAvatar
import jp.bralevio.android.utils.view.ItemBinding
import jp.bralevio.android.utils.view.lazyNone
import kotlinx.android.synthetic.main.item_search_ranking_user.*

class RankingUserViewHolder(
        private val schoolSystem: SchoolTypeConfig,
        private val user: User?,
        private val onItemClick: (RankingUser) -> Unit
) : ItemBinding<RankingUser>(R.layout.item_search_ranking_user) {
    override fun matches(item: Any) = item is RankingUser

    private val animatedProfileIconHolder by lazyNone {
        AnimatedProfileIconHolder(layoutProfileIcon, AnimatedProfileIconHolder.IconSize.Small)
    }

    override fun onAttach() {
        // A click on the whole row passes a RankingUser to the callback the fragment supplies.
        itemView.bindClick(onItemClick)
    }

    override fun bindItem(item: RankingUser) {
        bindRank(item.rank)
        bindUser(item.user)
    }

    private fun bindRank(rank: Int) {
        rankingNumber.text = rank.toString()

        // Top three ranks show an icon instead of the number
        val drawable = when (rank) {
            1 -> R.drawable.img_user_ranking_1
            2 -> R.drawable.img_user_ranking_2
            3 -> R.drawable.img_user_ranking_3
            else -> null
        }?.let(rankingIcon::setImageResource)

        // drawable holds the Unit returned by setImageResource, not a resource id, so only its
        // nullness matters: it is non-null only when an icon was set.
        rankingIcon.visibility = if (drawable == null) View.INVISIBLE else View.VISIBLE
        // The number is always the opposite of the icon, so rank 2 shows the icon and rank 4 shows
        // "4"; INVISIBLE keeps each view's layout space.
        rankingNumber.visibility = if (rankingIcon.visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE
    }

    private fun bindUser(user: User) {
        nickname.text = user.nameAndBadge(context)
        imageProfileIcon.loadUserAvatar(user)
        animatedProfileIconHolder.setVip(user.vip)
        // this.user is the viewer; the school type, grade and prefecture come from the ranked
        // user.
        textStatus.text = buildUserStatus(
                resources, this.user, schoolSystem, user.schoolType(), user.schoolGrade(), user.prefecture)
        textStatus.setTextColor(user.schoolType().getColor(context))
        followerCount.text = user.followersCount.toString()
    }
}
