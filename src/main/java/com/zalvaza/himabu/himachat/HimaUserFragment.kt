/*
 * Lists hima users in a two-column staggered grid, paged by the id of the last entry received, and
 * lets the viewer open a profile, start a chat, or block or report a user from a bottom-sheet
 * menu. loadPage fetches 50 entries after lastPageKey, drops entries with no user or equal to the
 * current user, then replaces or extends the adapter items. The popup button stores selectedUser,
 * which onActionSelected later reads to route to openReport or blockUser. A successful report sets
 * needsRefresh, and the next onResume clears it and shows the block dialog for that same user.
 */
package com.zalvaza.himabu.himachat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.api.response.UserWrapper
import com.zalvaza.himabu.base.fragment.BaseListFragment
import com.zalvaza.himabu.chataccess.ChatEntryManager
import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog
import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog.ActionType
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.format.toJson
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.navigation.RequestCode
import com.zalvaza.himabu.items.UserWrapperItemHolder
import com.zalvaza.himabu.report.ReportActivity
import com.zalvaza.himabu.school.SchoolTypeConfig
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.BindingAdapter
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject

class HimaUserFragment: BaseListFragment(),
    BottomSheetMenuDialog.OnActionSelectedListener
{
    override val alwaysRefreshOnResume: Boolean
        get() = hasMoreItems

    // Set by onPopupButtonClick and read after the menu choice and after the report screen
    // returns; while null, both paths do nothing.
    private var selectedUser: User? = null
    // Set only by an OK report result and consumed in onResume, so the follow-up dialog appears
    // once the fragment is visible again.
    private var needsRefresh = false
    private var hasMoreItems = false

    private val chat: ChatEntryManager by inject()

    override val itemDecorations = emptyList<RecyclerView.ItemDecoration>()

    override val layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)

    // Each holder gets the school config from Koin, the current user as it is when the holder is
    // made, and callbacks for profile, popup and chat.
    override val adapter = BindingAdapter {
        UserWrapperItemHolder(
            get<SchoolTypeConfig>(),
            account.currentUser,
            { user -> navigator.openUserProfile(user) },
            this::onPopupButtonClick,
            this::onChatButtonClick
        )
    }

    companion object {
        fun newInstance(): HimaUserFragment {
            val args = Bundle()

            val fragment = HimaUserFragment()
            fragment.arguments = args
            return fragment
        }
    }

    // Clearing the flag first keeps a later resume from showing the dialog a second time.
    private fun refreshAfterReport() {
        needsRefresh = false

        selectedUser?.let { user ->
            (activity as? BaseActivity)?.showBlockDialog(user.id) {}
        }
    }

    private fun onPopupButtonClick(user: User) {
        // Logged-out viewers get no menu, and selectedUser keeps its previous value.
        if (account.currentUser != null) {
            selectedUser = user
            BottomSheetMenuDialog.showInFragment(this, listOf(
                ActionType.PROFILE_BLOCK,
                ActionType.PROFILE_REPORT
            ))
        }
    }

    private fun openReport(user: User) {
        val intent = Intent(context, ReportActivity::class.java).also { intent ->
            intent.putExtra("type", 111)
            intent.putExtra("user", user.toJson())
        }
        // The outcome comes back through onActivityResult under the REPORT_USER code.
        startActivityForResult(intent, RequestCode.REPORT_USER.code)
    }

    private fun blockUser(user: User) {
        // On success the list reloads via refreshData(false); failures go to showError.
        addDisposable(profile.blockUser(requireContext(), progressDialogManager, user).subscribe({
                refreshData(false)
        }, { error -> showError(error) }))
    }

    override fun loadPage(page: Int) {
        val user = account.currentUser
        // doFinally runs finishLoading on success and on error alike. If a response is empty,
        // lastPageKey stays as it was, so the next call asks from the same position.
        addDisposable(api.getHimaUsers(lastPageKey, 50)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doFinally { finishLoading() }
            .subscribe({ response ->
                lastPageKey = response.himaUsers.lastOrNull()?.id ?: lastPageKey
                // Skip entries without a user and the current user's own entry
                response.himaUsers.filter { wrapper ->
                    wrapper.user != null && wrapper.user != user
                }.let { wrappers ->
                    val items = if (page == 0) {
                        // The first page replaces everything, dropping items from earlier loads.
                        wrappers
                    } else {
                        // Later pages append: 48 existing items plus a page of 50 with one entry
                        // filtered out gives 97.
                        adapter.items + wrappers
                    }
                    adapter.items = items
                    adapter.notifyDataSetChanged()
                }
            }, { error -> showError(error) }))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other request code or result goes to the base class.
        if (requestCode == RequestCode.REPORT_USER.code && resultCode == Activity.RESULT_OK) {
            needsRefresh = true
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onResume() {
        super.onResume()
        if(needsRefresh)
            refreshAfterReport()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Shows the refresh spinner right away, before the first page arrives.
        view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = true
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    private fun onChatButtonClick(wrapper: UserWrapper) {
        // Entries with no user are ignored; the wrapper's id is passed along with the user.
        wrapper.user?.let { user ->
            chat.openChatRoom(requireContext(), navigator, user, wrapper.id)
        }
    }

    override fun onActionSelected(actionType: ActionType) {
        // With no user selected, the choice is ignored, as are all action types other than block
        // and report.
        selectedUser?.let { user ->
            when (actionType) {
                ActionType.PROFILE_REPORT -> openReport(user)
                ActionType.PROFILE_BLOCK -> blockUser(user)
                else -> {}
            }
        }
    }
}
