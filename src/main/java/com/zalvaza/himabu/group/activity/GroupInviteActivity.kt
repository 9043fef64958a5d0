/*
 * Lets the user pick people to invite into the group named by the "group_id" intent extra. Search
 * queries go to a UserInviteFragment, which reports the current selection back through
 * onUsersSelected. Each change rebuilds the options menu, so the invite action shows the count.
 * Tapping the action sends the invites through GroupInteractor and reports success or failure in a
 * dialog.
 */
package com.zalvaza.himabu.group.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base.fragment.BaseUserSelectionFragment
import com.zalvaza.himabu.base2.SearchActivity2
import com.zalvaza.himabu.common.fragment.UserInviteFragment
import com.zalvaza.himabu.interactor.GroupInteractor
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.util.LoadingTransformers
import io.reactivex.android.schedulers.AndroidSchedulers
import org.koin.android.ext.android.inject

class GroupInviteActivity: SearchActivity2(), BaseUserSelectionFragment.UserSelectionListener {

    private var groupId = 0L
    /**
     * Holds the latest selection from the fragment; it stays empty until someone is picked.
     */
    private var selectedUsers = emptyList<User>()
    private var inviteFragment: UserInviteFragment? = null

    private val groupInteractor by inject<GroupInteractor>()

    override fun onSearchQuery(query: String) {
        inviteFragment?.search(query)
    }

    override fun getSearchHint(): String = getString(R.string.common_search_by_nickname)

    override fun onUsersSelected(selectedUsers: List<User>) {
        this.selectedUsers = selectedUsers
        // Makes onCreateOptionsMenu run again, so the title and enabled state follow the new
        // count.
        invalidateOptionsMenu()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_invite)
        setTitle(R.string.group_invite)

        groupId = intent.getLongExtra("group_id", 0L)

        // A missing extra reads as 0, which closes the screen before the fragment is added.
        if (groupId == 0L) {
            finish()
            return
        }

        // Kept in a field so onSearchQuery can forward queries; if the activity closed early it
        // stays null and queries are ignored.
        inviteFragment = UserInviteFragment.newInstance(null)

        supportFragmentManager.beginTransaction()
                .replace(R.id.container, inviteFragment!!, "fragment")
                .commit()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        val count = selectedUsers.size
        val title = getString(R.string.common_invite)
        // With three users selected, the invite title is followed by "(3)". With none, the plain
        // title is shown and the item is disabled.
        val item = menu.add(if (count > 0) "$title($count)" else title)
        item.isEnabled = count > 0
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        item.setOnMenuItemClickListener {
            // The listener reads groupId and selectedUsers when tapped, so it sends the selection
            // current at that moment.
            sendInvites(groupId, selectedUsers)
            true
        }
        return true
    }

    private fun sendInvites(groupId: Long, users: List<User>) {
        groupInteractor
                .inviteToGroup(groupId, users)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LoadingTransformers.completableLoadingTransformer(progressDialogManager))
                .subscribe({
                    // Only the success dialog's button closes the screen; after a failure the
                    // selection stays, so the user can tap invite again.
                    AlertDialog.Builder(this).apply {
                        setMessage(R.string.common_invite_sent)
                        setPositiveButton(R.string.common_got_it) { _, _ ->
                            finish()
                        }
                    }.show()
                }, {
                    AlertDialog.Builder(this).apply {
                        setMessage(R.string.common_invite_fail)
                        setPositiveButton(R.string.common_got_it, null)
                    }.show()
                })
                .also(::addDisposable)
    }

}
