/*
 * RecyclerView adapter that lists users and tracks which ones are selected. View holders get
 * selectUser and unselectedUser as callbacks. Each change reassigns selectedUsers, whose
 * observable delegate passes the new list to selectionListener, and then the whole list is
 * redrawn. detailedMode picks the holder type, and multipleSelection decides whether a pick adds
 * to the selection or replaces it.
 */
package com.zalvaza.himabu.userselect

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalvaza.himabu.feed.adapter.HeaderAdapter
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.ui.viewholder.UserSelectGridHolder
import com.zalvaza.himabu.ui.viewholder.UserSelectItemHolder
import kotlin.properties.Delegates

class UserSelectAdapter(private val schoolSystem: SchoolTypeConfig, private var currentUser: User?)
    : HeaderAdapter() {

    var users: List<User> = emptyList()
    var selectionListener: (List<User>) -> Unit = {}
    var multipleSelection: Boolean = true
    var detailedMode: Boolean = true

    /**
     * The listener fires on every assignment, even when the contents have not changed.
     */
    var selectedUsers: List<User> by Delegates.observable(emptyList()) { _, _, users -> selectionListener(users) }

    override fun getItemCount(): Int = users.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getUser(position)
        if (holder is UserSelectItemHolder) {
            holder.user = currentUser
            holder.selected = isSelected(item)
            holder.bind(item)
        } else if (holder is UserSelectGridHolder) {
            holder.selected = isSelected(item)
            holder.bind(item)
        }
    }

    /**
     * viewType is ignored, and detailedMode is read only when each holder is created.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            if (detailedMode) UserSelectItemHolder(parent, schoolSystem, ::selectUser, ::unselectedUser)
            else UserSelectGridHolder(parent, ::selectUser, ::unselectedUser)

    private fun isSelected(user: User?): Boolean = selectedUsers.any{ user == it }
    private fun getUser(i: Int): User? = users.getOrNull(i)

    private fun selectUser(user: User) {
        // In single mode the list is cleared first, so the listener fires twice: first with an
        // empty list, then with the one picked user.
        if (!multipleSelection) selectedUsers = emptyList()
        // This check keeps a user from appearing twice.
        if (!selectedUsers.contains(user)) {
            selectedUsers += user
        }
        notifyDataSetChanged()
    }

    private fun unselectedUser(user: User) {
        // Removing a user who is not in the list still reassigns the list, so the listener is
        // still notified.
        selectedUsers -= user
        notifyDataSetChanged()
    }

}
