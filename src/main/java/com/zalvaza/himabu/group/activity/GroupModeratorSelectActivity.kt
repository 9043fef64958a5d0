/*
 * Lets the user pick group members to add as moderators, then submits them through
 * GroupInteractor. The group comes in as JSON under EXTRA_GROUP, and the activity closes if that
 * extra is absent. The selection fragment reports picks through onUsersSelected, which stores them
 * and rebuilds the menu, so the Done item always reflects the current count against a limit of 20.
 * Search text is forwarded to the same fragment. Submission shows a loading state, and both
 * success and an acknowledged error close the activity.
 */
package com.zalvaza.himabu.group.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base.fragment.BaseUserSelectionFragment
import com.zalvaza.himabu.base2.SearchActivity2
import com.zalvaza.himabu.group.fragment.GroupMemberSelectionFragment
import com.zalvaza.himabu.interactor.GroupInteractor
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.util.JsonParser
import com.zalvaza.himabu.util.LoadingTransformers
import io.reactivex.android.schedulers.AndroidSchedulers
import jp.bralevio.android.utils.view.RxAlertDialog
import org.koin.android.ext.android.inject

class GroupModeratorSelectActivity : SearchActivity2(), BaseUserSelectionFragment.UserSelectionListener {

    private val groupInteractor: GroupInteractor by inject()

    private lateinit var group: Group
    private var selectedUsers: List<User> = emptyList()
    private var memberSelectionFragment: GroupMemberSelectionFragment? = null

    override fun getSearchHint(): String =
        getString(R.string.common_search_by_nickname)

    override fun onSearchQuery(query: String) {
        memberSelectionFragment?.setSearchText(query)
    }

    override fun onUsersSelected(selectedUsers: List<User>) {
        // The stored list is replaced wholesale, and invalidateOptionsMenu makes Android call
        // onCreateOptionsMenu again so the Done label and its enabled state follow the new
        // selection.
        this.selectedUsers = selectedUsers
        invalidateOptionsMenu()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        setTitle(R.string.group_moderator_select)

        if (intent.hasExtra(EXTRA_GROUP)) {
            group = JsonParser.fromJson(intent.extras.getString(EXTRA_GROUP), Group::class.java)
            // the owner is always preselected along with the current moderators
            val selectedUserIds = group.moderatorIds + group.owner!!.id
            memberSelectionFragment = GroupMemberSelectionFragment.newInstance(group.id, selectedUserIds, true)
            supportFragmentManager.beginTransaction().apply {
                replace(R.id.container, memberSelectionFragment!!)
                commit()
            }
        } else {
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        val selected = selectedUsers.count()
        // The count adds new picks to existing moderators: 3 picked with 5 moderators shows
        // "(8/20)" and is enabled, 16 picked with 5 gives 21 and disables Done, and 0 picked
        // always disables it.
        val total = selected + group.moderatorIds.count()
        menu.add("${getString(R.string.common_done)}(${total}/20)" ).apply {
            isEnabled = selected > 0 && total <= 20
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }.setOnMenuItemClickListener {
            submitModerators(selectedUsers)
            true
        }

        return true
    }

    private fun submitModerators(value: List<User>) {
        // Results are moved to the main thread because both finish() and the error dialog touch
        // the UI.
        addDisposable(groupInteractor.addGroupModerators(group, value)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LoadingTransformers.completableLoadingTransformer(progressDialogManager))
                .subscribe({
                    finish()
                }, {
                    // On failure an error dialog is shown and the activity closes once it is
                    // acknowledged; errors from the dialog itself are ignored.
                    RxAlertDialog(this, 0, R.string.error_try_again, R.string.common_got_it, 0)
                            .toSingle()
                            .subscribe({
                                finish()
                            }, { })
                }))
    }

    companion object {
        const val EXTRA_GROUP = "group"
    }

}
