/*
 * Shows user search results in a two-column grid, filtered by criteria read from
 * SearchProfileStore. On the JP server a horizontal strip of users who shared through Twitter sits
 * above the results. loadPage sends the stored criteria with the lastPageKey cursor, and
 * handleUsersPage either replaces or extends users. Assigning users or snsSharedUsers re-runs
 * updateItems, which rebuilds both adapters. Tapping a card's popup button stores selectedUser and
 * opens a bottom sheet, and onActionSelected then applies the chosen action to that user.
 */
package com.zalvaza.himabu.search

import app.core.ui.list.section.SectionBinding
import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.HimabuConfig.ServerType
import com.zalvaza.himabu.api.response.UserWrapper
import com.zalvaza.himabu.base.fragment.BaseListFragment
import com.zalvaza.himabu.chataccess.ChatEntryManager
import com.zalvaza.himabu.linesdk.switchmap.SnsLoginActivity
import com.zalvaza.himabu.items.BannerUserViewHolder
import com.zalvaza.himabu.items.CooldownActionDelegate
import com.zalvaza.himabu.items.HorizontalRecyclerDelegate
import com.zalvaza.himabu.items.UserBigItemHolder
import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog
import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog.ActionType
import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog.ActionType.PROFILE_BLOCK
import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog.ActionType.PROFILE_CHAT
import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog.ActionType.PROFILE_REPORT
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.share.SnsApp
import com.zalvaza.himabu.share.ShareController
import com.zalvaza.himabu.share.ShareContent.UserShareContent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.BindingAdapter
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.lazyNone
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject
import kotlin.properties.Delegates.observable

class SearchUserFragment : BaseListFragment(), BottomSheetMenuDialog.OnActionSelectedListener {

    private val config: HimabuConfig by inject()
    private val chat: ChatEntryManager by inject()
    private val search: SearchProfileStore by inject()
    private val snsShare: ShareController by inject()
    private val userInteractor: AccountRepository by inject()

    /**
     * Inner adapter for the strip: a cooldown share-button section followed by one banner per
     * shared user, nested into userAdapter's header row through HorizontalRecyclerDelegate.
     */
    private val snsShareAdapter = BindingAdapter(
        { CooldownActionDelegate(30, ::onSnsShareButtonClick) },
        { BannerUserViewHolder(imageLoader, ::onSnsSharedUserClick) }
    )

    /**
     * Built lazily because getString and the tinted drawable need an attached context; onCreate's
     * updateItems call is the first read.
     */
    private val cooldownItem by lazyNone {
        val name = getString(R.string.common_share)
        val drawable = getTintedDrawable(requireContext(), R.drawable.ic_twitter, R.color.brand_twitter_blue)
        CooldownActionDelegate.CooldownItem(name, drawable)
    }

    /**
     * Every assignment, even of an equal list, rebuilds both adapters through updateItems.
     */
    private var snsSharedUsers by observable(emptyList<UserWrapper>()) { _, _, _ -> updateItems() }

    private var users by observable(emptyList<User>()) { _, _, _ -> updateItems() }

    override val emptyIconRes: Int = R.drawable.img_empty_search
    private var emptyState: Boolean = false
    /**
     * Set by onPopupButtonClick before the menu opens and never cleared, so it holds the last user
     * whose menu was opened.
     */
    private var selectedUser: User? = null

    /**
     * Evaluated once at construction; it gates both the shared-user fetch and the header row.
     */
    private val isJapanese = config.serverType == ServerType.JP

    /**
     * The header section holds at most one HorizontalRecyclerItem wrapping snsShareAdapter, and
     * the content section holds one UserBigItemHolder per user.
     */
    private val userAdapter = BindingAdapter(
        { HorizontalRecyclerDelegate(snsShareAdapter) },
        { UserBigItemHolder(get(), account.currentUser, { user -> navigator.openUserProfile(user) }, ::onPopupButtonClick) }
    )

    private fun onPopupButtonClick(user: User) {
        selectedUser = user
        BottomSheetMenuDialog.showInFragment(this, listOf(PROFILE_BLOCK, PROFILE_REPORT, PROFILE_CHAT))
    }

    /**
     * Pages are keyed by the last user's lastLoggedinAt, not by page number. A repeated key
     * appends nothing; only the next request changes.
     */
    private fun handleUsersPage(page: Int, newItems: List<User>) {
        // Null for an empty page; then the cursor is kept, page 0 clears the list, and later pages
        // append nothing.
        val newLastPageKey = newItems.lastOrNull()?.lastLoggedinAt
        // Example: the cursor is 1000 and the new page's last user also has 1000, so the cursor
        // becomes 999 and those users are dropped; a page ending at 950 sets the cursor to 950 and
        // its users are appended, or replace the list on page 0.
        when {
            // Page key unchanged: move it back by one
            newLastPageKey != null && lastPageKey == newLastPageKey -> lastPageKey = newLastPageKey - 1

            else -> {
                lastPageKey = newLastPageKey ?: lastPageKey
                users = if (page == 0) {
                    newItems
                } else {
                    users.plus(newItems)
                }
            }
        }
    }

    private fun fetchSnsSharedUsers() {
        // Off the JP server no request is made and snsSharedUsers keeps its current value.
        if (!isJapanese) return

        // A failure is ignored, so the previous list remains.
        addDisposable(userInteractor
            .getSocialSharedUsers(SnsApp.TWITTER, null)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ snsUsers ->
                snsSharedUsers = snsUsers
            }, { }))
    }

    private fun onSnsSharedUserClick(user: UserWrapper) {
        // Banners whose wrapper holds no user do nothing when tapped.
        user.user?.let {
            navigator.openUserProfile(it)
        }
    }

    private fun updateItems() {
        val sharedUserTitle = getString(R.string.common_members_shared_himabu)
        // On non-JP servers the header section is empty, so the strip is never shown, though
        // snsShareAdapter is still filled.
        val sharedUsersItem = if (isJapanese) HorizontalRecyclerDelegate.HorizontalRecyclerItem(sharedUserTitle) else null

        snsShareAdapter.setItems(SectionBinding(listOf(cooldownItem), snsSharedUsers, emptyList()))
        userAdapter.setItems(SectionBinding(listOfNotNull(sharedUsersItem), users, emptyList()))
    }

    private fun blockUser(user: User) {
        // On success the list reloads from the start without a sound; on failure an error dialog
        // is shown.
        addDisposable(profile.blockUser(requireContext(), progressDialogManager, user)
            .subscribe({ refreshData(playSound = false) }, { error -> showErrorDialog(error) }))
    }

    override val emptyMessage: String
        get() = getString(R.string.search_empty_description)

    override val emptyTitle: String
        get() = getString(R.string.search_empty_title)

    override val alwaysRefreshOnResume: Boolean
        get() = emptyState

    override val itemDecorations: List<RecyclerView.ItemDecoration> = emptyList()

    override val adapter: BindingAdapter
        get() = userAdapter

    override val layoutManager: StaggeredGridLayoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)

    fun clearViewCacheAndRefresh() {
        // Shows the empty state first so old results are hidden while the refresh runs.
        showEmptyState()
        refreshData(playSound = false)
    }

    override fun loadPage(page: Int) {
        // Criteria are read from the store on every call, so edits apply from the next page on,
        // with lastPageKey sent as userId; showContent runs after either success or error.
        addDisposable(userInteractor.searchUsers(hometown = search.getSelectedSchoolName(), type = search.getSelectedSchoolType(), grade = search.getSelectedGrade(), simpleProfile = search.getBio(), nickname = search.getStoredNickname(), userId = lastPageKey)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { showContent() }
            .subscribe({ response -> handleUsersPage(page, response.users) }, { error -> showErrorDialog(error) }))
        // Shared users load only with the first page, requested right after the search is
        // subscribed.
        if (page == 0) fetchSnsSharedUsers()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fills both adapters with their fixed sections before any data arrives.
        updateItems()
    }

    private fun onSnsShareButtonClick(binding: CooldownActionDelegate) {
        // Without a signed-in user the tap is ignored.
        val user = account.currentUser ?: return
        // The host must be an SnsLoginActivity or this cast throws. After sharing, the shared-user
        // list reloads.
        snsShare.shareWithCooldown(activity as SnsLoginActivity, UserShareContent(user), binding, ::fetchSnsSharedUsers)
    }

    override fun onActionSelected(actionType: ActionType) {
        // Nothing happens if no user was selected.
        selectedUser?.let { user ->
            when (actionType) {
                PROFILE_BLOCK -> blockUser(user)
                PROFILE_CHAT -> chat.openChatRoom(requireContext(), navigator, user)
                // Reporting works only when the host is a SearchActivity; otherwise the choice is
                // dropped.
                PROFILE_REPORT -> (activity as? SearchActivity)?.openReport(user)
                else -> Unit
            }
        }
    }
}
