/*
 * List row binding that shows one User's avatar, VIP state and nickname, and passes taps on the
 * whole row to onItemClick with that user.
 */
package com.zalvaza.himabu.account.ui

import android.widget.ImageView
import android.widget.TextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.ui.viewholder.AnimatedProfileIconHolder
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.util.loadUserAvatar
import jp.bralevio.android.utils.view.ItemBinding
import jp.bralevio.android.utils.view.lazyNone

class RestoreUserItem(
        private val onItemClick: (User) -> Unit
) : ItemBinding<User>(R.layout.item_restore_user) {

    /**
     * Built through lazyNone on first access, after itemView exists, then reused by every later
     * bind.
     */
    private val animatedProfileIconHolder: AnimatedProfileIconHolder by lazyNone {
        AnimatedProfileIconHolder(itemView.findViewById(ViewIdResources.layoutProfileIcon), AnimatedProfileIconHolder.IconSize.Medium)
    }

    override fun bindItem(item: User) {
        itemView.findViewById<ImageView>(ViewIdResources.imageProfileIcon).loadUserAvatar(item)
        animatedProfileIconHolder.setVip(item.vip)
        itemView.findViewById<TextView>(ViewIdResources.textNickname).text = item.nickname
    }

    /**
     * Claims any User instance, so every User in the list is drawn with this row layout.
     */
    override fun matches(item: Any): Boolean {
        return item is User
    }

    override fun onAttach() {
        bindClick(itemView, onItemClick)
    }
}
