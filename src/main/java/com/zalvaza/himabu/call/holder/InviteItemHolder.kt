/*
 * Binds a User to an invite row that shows the avatar and nickname. onAttach wires the profile
 * icon and invite button clicks to the given callbacks.
 */
package com.zalvaza.himabu.call.holder

import android.widget.ImageView
import android.widget.TextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.util.loadUserAvatar
import jp.bralevio.android.utils.view.ItemBinding

class InviteItemHolder(
    private val invitedIds: List<Long>,
    private val onProfileClick: (User) -> Unit,
    private val onInviteClick: (User) -> Unit
) : ItemBinding<User>(R.layout.item_call_invite) {

    override fun matches(item: Any): Boolean = item is User

    override fun onAttach() {
        bindClick(containerView!!.findViewById<ImageView>(ViewIdResources.profileIcon), onProfileClick)
        bindClick(containerView!!.findViewById<TextView>(ViewIdResources.inviteButton), onInviteClick)
    }

    override fun bindItem(item: User) {
        containerView!!.findViewById<ImageView>(ViewIdResources.profileIcon).loadUserAvatar(item)
        containerView!!.findViewById<TextView>(ViewIdResources.name).text = item.nickname

        // Only ids in the list given at construction count; a user found there gets a disabled
        // button labelled as invited, and anyone else gets an enabled Invite button.
        val isInvited = invitedIds.contains(item.id)
        containerView!!.findViewById<TextView>(ViewIdResources.inviteButton).apply {
            isEnabled = !isInvited
            setText(if (isInvited) R.string.common_invited else R.string.common_invite)
        }
    }
}
