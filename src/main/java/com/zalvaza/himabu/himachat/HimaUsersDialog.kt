/*
 * Shows a swipeable dialog that pages through users passed in as JSON, starting at a given
 * position, with ad pages from a second view factory. Create it through newInstance, because
 * onViewCreated reads both argument keys it writes. Taps on user pages lead to the profile, the
 * chat room or a bottom-sheet menu. The menu's choice returns later through onActionSelected,
 * which acts on the user stored when that menu was opened. A successful block removes that user's
 * page.
 */
package com.zalvaza.himabu.himachat

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.zalvaza.himabu.api.response.UserWrapper
import com.zalvaza.himabu.base.fragment.BaseSwipeDialog
import com.zalvaza.himabu.chataccess.ChatEntryManager
import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog
import com.zalvaza.himabu.ads.views.NativeAdViewHolder
import com.zalvaza.himabu.format.toJson
import com.zalvaza.himabu.report.ReportActivity
import com.zalvaza.himabu.util.JsonParser
import jp.bralevio.android.utils.view.BindingAdapter
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject

class HimaUsersDialog : BaseSwipeDialog(), BottomSheetMenuDialog.OnActionSelectedListener {

    companion object {
        /**
         * The keys written here, "hima_users" and "position", must match the ones read in
         * onViewCreated.
         */
        fun newInstance(himaUsers: List<UserWrapper>, position: Int): HimaUsersDialog {
            val fragment = HimaUsersDialog()
            val arguments = Bundle().apply {
                putString("hima_users", JsonParser.toJson(himaUsers))
                putInt("position", position)
            }
            fragment.setArguments(arguments)
            return fragment
        }
    }

    private val chat: ChatEntryManager by inject()

    /**
     * The first factory builds user pages and takes AccountManager and SchoolTypeConfig from Koin
     * through get(); the second builds ad pages. A background tap on either kind of page dismisses
     * the dialog.
     */
    private val adapter = BindingAdapter({
        HimaUsersAdapter(
            get(),
            get(),
            onBackgroundClick = ::dismiss,
            onProfileClick = ::goProfile,
            onChatClick = ::chatToUser,
            onPopupClick = ::showPopup,
        )
    }, { NativeAdViewHolder(onBackgroundClick = ::dismiss, onPopupClick = ::showAdPopup) })

    override val pagerAdapter get() = adapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Expects the bundle set by newInstance; with no arguments this throws.
        val args = arguments!!
        // If the JSON string is missing, no items are set, but the position is still applied.
        args.getString("hima_users")?.let { json ->
            pagerAdapter.setItems(JsonParser.fromJson(json, Array<UserWrapper>::class.java).toList())
        }
        val position = args.getInt("position")
        setCurrentItem(position)
        refreshItemsWithAds()
    }

    private fun goProfile(wrapper: UserWrapper) {
        navigator.openUserProfile(wrapper.user!!)
    }

    private fun chatToUser(wrapper: UserWrapper) {
        // The event is recorded before the chat room opens, and the wrapper's own id is passed
        // along with the user.
        analytics.trackEvent("himanow_chat_started")
        chat.openChatRoom(requireContext(), navigator, wrapper.user!!, wrapper.id)
    }

    // User the popup menu was last opened for
    private lateinit var pendingUser: UserWrapper

    private fun showPopup(user: UserWrapper) {
        // Stored before the sheet opens, because the chosen action arrives later in
        // onActionSelected without any user attached.
        pendingUser = user
        BottomSheetMenuDialog.showInFragment(
            this, listOf(
                BottomSheetMenuDialog.ActionType.PROFILE_BLOCK,
                BottomSheetMenuDialog.ActionType.PROFILE_REPORT
            ),
        )
    }

    private fun showAdPopup() {
        BottomSheetMenuDialog.showInFragment(
            this, listOf(
                BottomSheetMenuDialog.ActionType.REMOVE_AD
            ),
        )
    }

    /**
     * Any action type other than these three throws.
     */
    override fun onActionSelected(actionType: BottomSheetMenuDialog.ActionType) {
        when (actionType) {
            BottomSheetMenuDialog.ActionType.PROFILE_BLOCK -> {
                // If no user menu has been opened in this instance, the block or report action is
                // ignored.
                if (::pendingUser.isInitialized) {
                    blockUser(pendingUser)
                }
            }
            BottomSheetMenuDialog.ActionType.REMOVE_AD -> {
                // Choosing to remove ads opens the VIP screen.
                navigator.openVip()
            }
            BottomSheetMenuDialog.ActionType.PROFILE_REPORT -> {
                if (::pendingUser.isInitialized) {
                    openReport(pendingUser)
                }
            }
            else -> {
                throw IllegalStateException("Unknown actionType: $actionType")
            }
        }
    }

    private fun openReport(wrapper: UserWrapper) {
        // A wrapper with no user opens nothing; otherwise the report screen receives the user as
        // JSON under "user".
        val user = wrapper.user ?: return
        startActivity(
            Intent(context, ReportActivity::class.java)
                .putExtra("type", 111)
                .putExtra("user", user.toJson())
        )
    }

    private fun blockUser(otherUser: UserWrapper) {
        val user = otherUser.user ?: return
        // On success, the blocked user's page is removed from the pager; on failure, an error
        // dialog is shown.
        addDisposable(
            profile.blockUser(requireContext(), progressDialogManager, user)
                .subscribe({
                    removeItem(otherUser)
                }, {
                    showErrorDialog(it)
                })
        )
    }
}
