/*
 * A list row for picking users, showing the nickname with badge, the avatar with VIP highlight, a
 * status line and a checkbox mirroring selected. Tapping either the checkbox or the row toggles
 * the box, and its change listener calls selectUser or unselectedUser. The selected flag is only
 * read here, never written, so it goes stale unless the owner updates it before the next bind.
 */
package com.zalvaza.himabu.ui.viewholder

import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.base.BindableViewHolder
import com.zalvaza.himabu.format.buildUserStatus
import com.zalvaza.himabu.format.nameAndBadge
import com.zalvaza.himabu.format.getColor as schoolTypeColor
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.util.loadUserAvatar
import jp.bralevio.android.utils.view.lazyNone
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction

class UserSelectItemHolder(parent: ViewGroup,
                           private val schoolSystem: SchoolTypeConfig,
                           private val selectUser: (User) -> Unit,
                           private val unselectedUser: (User) -> Unit,
                           var user: User? = null,
                           var selected: Boolean = false) :
        BindableViewHolder<User>(R.layout.item_user_select, parent) {

    /**
     * Uses the Small icon size; built lazily on first bind.
     */
    private val animatedProfileIconHolder by lazyNone {
        AnimatedProfileIconHolder(containerView.findViewById(ViewIdResources.layoutProfileIcon),
            AnimatedProfileIconHolder.IconSize.Small)
    }

    override fun bindItem(item: User) {
        containerView.findViewById<TextView>(ViewIdResources.textNickname).text = item.nameAndBadge(context)

        containerView.findViewById<ImageView>(ViewIdResources.imageProfileIcon).apply {
            loadUserAvatar(item)
        }

        animatedProfileIconHolder.setVip(item.vip)

        containerView.findViewById<TextView>(ViewIdResources.textStatus).apply {
            // Passes the holder's own user property, which may be null, rather than item, together
            // with the item's school type, grade and prefecture.
            text = buildUserStatus(this@UserSelectItemHolder.resources, user,
                schoolSystem, item.schoolType(), item.schoolGrade(), item.prefecture)
            // The text color follows the item's school type.
            setTextColor(item.schoolType().schoolTypeColor(this@UserSelectItemHolder.context))
        }

        // The old listener is removed before isChecked is restored, so setting the bound state on
        // a recycled row fires no callback for the previous or the current item.
        containerView.findViewById<CheckBox>(ViewIdResources.checkbox).setOnCheckedChangeListener(null)
        containerView.findViewById<CheckBox>(ViewIdResources.checkbox).apply {
            isChecked = selected

            // Fires only for changes after binding, such as a tap, and reports the row's current
            // item.
            setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) selectUser(item) else unselectedUser(item)
            }
        }

        // A row tap only flips the checkbox; the select or unselect callback then comes from the
        // checkbox listener, so both paths reach the same code.
        itemView.setOnClickAction {
            containerView.findViewById<CheckBox>(ViewIdResources.checkbox).isChecked =
                    !containerView.findViewById<CheckBox>(ViewIdResources.checkbox).isChecked
        }
    }
}
