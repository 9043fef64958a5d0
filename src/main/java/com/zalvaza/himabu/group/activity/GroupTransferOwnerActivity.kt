/*
 * Lets the user pick one group member and hand them ownership of the group. onCreate reads the
 * group id from the intent and hosts a GroupMemberSelectionFragment, and search queries are passed
 * on to that fragment. When the fragment reports a selection, onUsersSelected stores the user and
 * rebuilds the menu, so Done is enabled only while a user is selected. Done opens a confirmation
 * dialog, then sends the transfer request, then shows a success dialog whose button closes the
 * activity.
 */
package com.zalvaza.himabu.group.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.SearchActivity2
import com.zalvaza.himabu.base.fragment.BaseUserSelectionFragment
import com.zalvaza.himabu.group.fragment.GroupMemberSelectionFragment
import com.zalvaza.himabu.interactor.GroupInteractor
import com.zalvaza.himabu.model.realm.User
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.RxAlertDialog
import org.koin.android.ext.android.inject

class GroupTransferOwnerActivity : SearchActivity2(), BaseUserSelectionFragment.UserSelectionListener {
    /**
     * Zero means unset; onCreate finishes the activity instead of working with it.
     */
    private var groupId: Long = 0
    private var selectedUser: User? = null
    private var memberSelectionFragment: GroupMemberSelectionFragment? = null

    private val groupInteractor by inject<GroupInteractor>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_container)
        setTitle(R.string.group_member)

        // getLongExtra returns 0 when the extra is absent, so a missing id and an explicit 0 both
        // finish the activity; the return stops onCreate before any fragment is added.
        groupId = intent.getLongExtra("group_id", 0L).takeIf { it != 0L } ?: run {
            finish()
            return
        }

        // The reference is kept so onSearchQuery can reach the fragment without looking it up.
        val fragment = GroupMemberSelectionFragment.newInstance(groupId)
            .also { memberSelectionFragment = it }

        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment, "fragment")
            .commit()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // The menu is rebuilt on every invalidateOptionsMenu, so the enabled state reflects the
        // latest selection.
        menu.add(R.string.common_done).apply {
            isEnabled = selectedUser != null
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            setOnMenuItemClickListener {
                // With no user selected this does nothing, but it still returns true to consume
                // the click.
                selectedUser?.also { confirmTransfer(it.id) }
                true
            }
        }

        return true
    }

    /**
     * Choosing cancel makes the dialog emit false, which the filter drops, so the chain completes
     * empty and neither subscribe callback runs.
     */
    private fun confirmTransfer(userId: Long) {
        RxAlertDialog(
            this,
            0,
            R.string.group_transfer_message,
            R.string.group_transfer_ok,
            R.string.common_cancel
        ).toSingle()
            .filter { r -> r }
            // the dialog stays on the main thread; only the request after confirmation moves to io
            .observeOn(Schedulers.io())
            .flatMap {
                // The transfer call only completes, so andThen turns that completion into a value
                // that reaches the success callback.
                groupInteractor.transferGroupOwnership(groupId, userId).andThen(Maybe.just(true))
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The user's nickname is read when the request succeeds; if the selection has been
                // cleared by then, no dialog appears.
                selectedUser?.also { user ->
                    AlertDialog.Builder(this)
                        .setMessage(getString(R.string.group_transfer_success, user.nickname))
                        .setPositiveButton(R.string.common_got_it) { _, _ -> finish() }
                        .show()
                }
            }, {
                // Dialog and request errors both arrive here, and the activity stays open.
                showError(it)
            }).let { addDisposable(it) }
    }

    override fun getSearchHint() = getString(R.string.common_search_by_nickname)

    override fun onSearchQuery(query: String) {
        memberSelectionFragment?.setSearchText(query)
    }

    override fun onUsersSelected(selectedUsers: List<User>) {
        // Only the first selected user is kept; an empty list gives null, which disables Done.
        selectedUser = selectedUsers.getOrNull(0)
        invalidateOptionsMenu()
    }
}
