/*
 * Binds a User row in a mention list. bindItem loads the avatar and shows the check icon only when
 * isCheckIconVisible returns true for that user. onAttach hands onItemClick to bindClick on the
 * whole row.
 */
package com.zalvaza.himabu.post.d

import android.view.View
import android.widget.ImageView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.util.loadUserAvatar
import jp.bralevio.android.utils.view.ItemBinding

class MentionUserHolder(
        private val onItemClick: (User) -> Unit,
        private val isCheckIconVisible: (User) -> Boolean
) : ItemBinding<User>(R.layout.item_mention_user) {

    override fun matches(item: Any): Boolean {
        return item is User
    }

    override fun bindItem(item: User) {
        itemView.findViewById<ImageView>(ViewIdResources.profileIcon).loadUserAvatar(item)

        itemView.findViewById<ImageView>(ViewIdResources.checkIcon).apply {
            // GONE rather than INVISIBLE, so a hidden check icon takes up no layout space.
            visibility = if (isCheckIconVisible(item)) View.VISIBLE else View.GONE
        }
    }

    override fun onAttach() {
        itemView bindClick onItemClick
    }

}
