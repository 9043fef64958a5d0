/*
 * Shows a UserWrapper by handing the work to an inner UserBigItemHolder, so both holders share one
 * item view. createView attaches the inner holder and returns its view. bindItem passes the
 * wrapped user through. The inner holder's onAttach hides the chat button, and this holder's
 * onAttach shows it and routes its clicks with the wrapper.
 */
package com.zalvaza.himabu.items

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.api.response.UserWrapper
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.school.SchoolTypeConfig
import jp.bralevio.android.utils.view.ItemBinding

class UserWrapperItemHolder(
        schoolSystem: SchoolTypeConfig,
        user: User?,
        onItemClick: (User) -> Unit,
        onPopupButtonClick: (User) -> Unit,
        private val onChatButtonClick: (UserWrapper) -> Unit
) : ItemBinding<UserWrapper>() {

    private val userItemHolder: UserBigItemHolder = UserBigItemHolder(
            schoolSystem,
            user,
            onItemClick,
            onPopupButtonClick
    )

    // Reuses the view of the big user item
    override fun createView(parent: ViewGroup): View {
        // The inner holder's view becomes this holder's item view, so lookups in onAttach find the
        // big card's chat button.
        userItemHolder.attach(parent)
        return userItemHolder.itemView
    }

    override fun matches(item: Any): Boolean {
        return item is UserWrapper
    }

    override fun onAttach() {
        itemView.findViewById<TextView>(ViewIdResources.chatButton).isVisible = true
        itemView.findViewById<TextView>(ViewIdResources.chatButton).onClick(onChatButtonClick)
    }

    override fun bindItem(item: UserWrapper) {
        // item.user must be set, because a null user throws NullPointerException here.
        userItemHolder.bind(item.user!!)
    }
}
