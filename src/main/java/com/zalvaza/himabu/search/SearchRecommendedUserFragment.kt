/*
 * Shows a two-column staggered list of recommended users, topped by a horizontally scrolling row
 * of suggested VIP users. The VIP row is fetched here through the account repository. The
 * recommended list is requested from the hosting SearchActivity's presenter and arrives back
 * through updateRecommendedUsers. Assigning either list rebuilds the whole list. Each card's popup
 * button stores its user and opens a bottom sheet, whose choice is handled in onActionSelected.
 */
package com.zalvaza.himabu.search

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.core.ui.list.section.SectionBinding
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.api.response.UserWrapper
import com.zalvaza.himabu.base.fragment.BaseListFragment
import com.zalvaza.himabu.chataccess.ChatEntryManager
import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.items.BannerUserViewHolder
import com.zalvaza.himabu.items.HorizontalRecyclerDelegate
import com.zalvaza.himabu.items.UserBigItemHolder
import io.reactivex.android.schedulers.AndroidSchedulers
import jp.bralevio.android.utils.view.BindingAdapter
import kotlin.properties.Delegates
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject

class SearchRecommendedUserFragment() : BaseListFragment(), BottomSheetMenuDialog.OnActionSelectedListener {
    private val userInteractor: AccountRepository by inject()
    private val chat: ChatEntryManager by inject()
    override val itemDecorations = listOf<RecyclerView.ItemDecoration>()

    override val layoutManager: RecyclerView.LayoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)

    /**
     * Adapter for the VIP row; it is nested inside recommendedUserAdapter through
     * HorizontalRecyclerDelegate rather than attached to a RecyclerView of its own.
     */
    private val suggestedVipAdapter = BindingAdapter(
            { BannerUserViewHolder(imageLoader, { u -> navigator.openUserProfile(u.user!!) }) }
    )

    /**
     * A change to either property reruns rebindAdapters, which combines it with the other list's
     * last value.
     */
    private var suggestedVipUsers by Delegates.observable<List<UserWrapper>>(listOf()) { _, _, _ -> rebindAdapters() }
    private var recommendedUsers by Delegates.observable<List<User>>(listOf()) { _, _, _ -> rebindAdapters() }
    private fun rebindAdapters() {
        suggestedVipAdapter.setItems(suggestedVipUsers)

        val listAdapter = adapter
        val suggestedHeader = listOf(HorizontalRecyclerDelegate.HorizontalRecyclerItem(getString(R.string.common_members_vip)))
        // Built from three lists: a one-item header holding the VIP row, the recommended users,
        // and an empty list.
        listAdapter.setItems(SectionBinding(suggestedHeader, recommendedUsers, listOf<User>()))
    }

    /**
     * A getter rather than a stored value, so it resolves to recommendedUserAdapter even though
     * that field is declared further down.
     */
    override val adapter: BindingAdapter
        get() = recommendedUserAdapter

    private val recommendedUserAdapter = BindingAdapter(
            {
                HorizontalRecyclerDelegate(suggestedVipAdapter)
            },
            {
                UserBigItemHolder(get<SchoolTypeConfig>(), account.currentUser, { navigator.openUserProfile(it) }, this::onPopupButtonClick)
            }
    )

    private var hasMorePages = false

    override val alwaysRefreshOnResume: Boolean
        get() = hasMorePages

    // Only the first page is loaded; later pages just end the loading state.
    override fun loadPage(page: Int) {
        if (page != 0) return invoke()
        // Page 0 starts both loads together; they finish independently, so the first to arrive is
        // shown alongside the other list's previous value.
        fetchSuggestedVipUsers()
        (activity as? SearchActivity)?.presenter?.loadRecommendedUsers()
    }

    private fun fetchSuggestedVipUsers() {
        // On error the VIP row keeps whatever it last showed.
        addDisposable(
                userInteractor.getSuggestedVipUsers()
                        .observeOn(AndroidSchedulers.mainThread())
                        // errors are ignored
                        .subscribe({ users -> suggestedVipUsers = users }, { })
        )
    }

    /**
     * Called with the presenter's result; the assignment triggers rebindAdapters.
     */
    fun updateRecommendedUsers(users: List<User>) {
        recommendedUsers = users
    }

    /**
     * Needed because the bottom sheet callback reports only the action type, not which card opened
     * it.
     */
    private var selectedUser: User? = null
    private fun blockUser(it: User) {
        // A successful block refreshes the list through refreshData(false); a failure shows an
        // error dialog.
        addDisposable(
                profile.blockUser(requireContext(), progressDialogManager, it).subscribe({ refreshData(false) }, { e -> showErrorDialog(e) })
        )
    }

    private fun onPopupButtonClick(user: User) {
        selectedUser = user
        val actions = listOf(
                BottomSheetMenuDialog.ActionType.PROFILE_BLOCK,
                BottomSheetMenuDialog.ActionType.PROFILE_REPORT,
                BottomSheetMenuDialog.ActionType.PROFILE_CHAT
        )
        BottomSheetMenuDialog.showInFragment(this, actions)
    }

    override fun onActionSelected(actionType: BottomSheetMenuDialog.ActionType) {
        // Without a stored user the action is ignored, and other action types fall through to the
        // empty branch; selectedUser is not cleared afterwards.
        selectedUser?.let { user ->
            when (actionType) {
                BottomSheetMenuDialog.ActionType.PROFILE_BLOCK    -> blockUser(user)
                BottomSheetMenuDialog.ActionType.PROFILE_CHAT     -> chat.openChatRoom(requireContext(), navigator, user)
                BottomSheetMenuDialog.ActionType.PROFILE_REPORT   -> (activity as? SearchActivity)?.openReport(user)
                else                                              -> {
                }
            }
        }
    }
}
