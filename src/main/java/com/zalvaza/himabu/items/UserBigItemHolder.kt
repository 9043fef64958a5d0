/*
 * Renders a large user card with a nickname, an optional biography with its divider, a coloured
 * status line, the avatar with its VIP state, and a cover image. The constructor's user is passed
 * to buildUserStatus as the reference user, while the bound item supplies the school data. The
 * chat button is hidden here, and UserWrapperItemHolder reuses this view and turns it on.
 */
package com.zalvaza.himabu.items

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.ui.viewholder.AnimatedProfileIconHolder
import com.zalvaza.himabu.format.getColor
import com.zalvaza.himabu.format.buildUserStatus
import com.zalvaza.himabu.format.nameAndBadge
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.util.loadImageFromUrl
import com.zalvaza.himabu.util.loadUserAvatar
import jp.bralevio.android.utils.view.ItemBinding
import jp.bralevio.android.utils.view.lazyNone

class UserBigItemHolder(
        private val schoolSystem: SchoolTypeConfig,
        private val user: User?,
        private val onItemClick: (User) -> Unit,
        private val onPopupButtonClick: (User) -> Unit
) : ItemBinding<User>(R.layout.item_user_big) {

    private val animatedProfileIconHolder: AnimatedProfileIconHolder by lazyNone {
        AnimatedProfileIconHolder(itemView.findViewById<View>(ViewIdResources.layoutProfileIcon), AnimatedProfileIconHolder.IconSize.Large)
    }

    override fun matches(item: Any): Boolean {
        return item is User
    }

    override fun onAttach() {
        // Plain user cards have no chat action.
        itemView.findViewById<TextView>(ViewIdResources.chatButton).isVisible = false
        itemView.onClick(onItemClick)
        itemView.findViewById<ImageView>(ViewIdResources.otherButton).onClick(onPopupButtonClick)
    }

    override fun bindItem(item: User) {

        // A null, empty or whitespace-only biography such as "  " hides both the bio text and the
        // divider.
        val hasBiography = !item.biography.isNullOrBlank()

        itemView.findViewById<TextView>(ViewIdResources.nickname).text = item.nameAndBadge(context)

        itemView.findViewById<TextView>(ViewIdResources.bioText).apply {
            text = item.biography
            isVisible = hasBiography
        }
        itemView.findViewById<View>(ViewIdResources.viewBioDivider).isVisible = hasBiography
        itemView.findViewById<TextView>(ViewIdResources.statusText).apply {
            text = buildUserStatus(
                    this@UserBigItemHolder.resources,
                    user,
                    schoolSystem,
                    item.schoolType(),
                    item.schoolGrade(),
                    item.prefecture
            )
            setTextColor(item.schoolType().getColor(this@UserBigItemHolder.context))
            // This reads currentTextColor right after setTextColor, so the cover's backdrop takes
            // the school-type colour. Moving it above the setTextColor call would copy the
            // previous colour.
            itemView.findViewById<ImageView>(ViewIdResources.cover).setBackgroundColor(currentTextColor)
        }
        itemView.findViewById<ImageView>(ViewIdResources.imageProfileIcon)
            .loadUserAvatar(item)
        animatedProfileIconHolder.setVip(item.vip)

        // The thumbnail is loaded over the coloured background set above, so the colour stays in
        // view wherever no image is drawn.
        itemView.findViewById<ImageView>(ViewIdResources.cover).loadImageFromUrl(item.coverImageThumbnail)
    }

}
