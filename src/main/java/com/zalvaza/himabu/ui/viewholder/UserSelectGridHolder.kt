/*
 * A grid cell showing a user's nickname and avatar, with a check mark that reflects the externally
 * held selected flag. A tap calls selectUser or unselectedUser depending on that flag. The holder
 * never flips selected itself, so the mark changes only after the owner updates the flag and
 * rebinds.
 */
package com.zalvaza.himabu.ui.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.base.BindableViewHolder
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.util.loadUserAvatar
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener

class UserSelectGridHolder(parent: ViewGroup,
                           private val selectUser: (User) -> Unit,
                           private val unselectedUser: (User) -> Unit,
                           var selected: Boolean = false) :
        BindableViewHolder<User>(R.layout.item_user_select_grid, parent) {

    override fun bindItem(item: User) {
        containerView.findViewById<TextView>(ViewIdResources.textNickname).text = item.nickname

        containerView.findViewById<ImageView>(ViewIdResources.imageProfileIcon)
            .loadUserAvatar(item)

        // GONE, so unselected cells do not keep space for the check icon.
        containerView.findViewById<ImageView>(ViewIdResources.imageCheckIcon).visibility =
                if (selected) View.VISIBLE else View.GONE

        // Replaced on each bind so the listener captures the current item; selected is read when
        // the click happens, not at bind time.
        itemView.setOnThrottledClickListener {
            if (!selected) selectUser(item) else unselectedUser(item)
        }
    }
}
