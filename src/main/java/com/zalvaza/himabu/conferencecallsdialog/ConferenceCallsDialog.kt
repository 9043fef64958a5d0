/*
 * Shows a swipeable pager of conference-call posts whose adapter also builds native ad pages,
 * starting from the post list and position stored in the fragment arguments. Page callbacks can
 * dismiss the dialog, open a user profile, join a call through the parent fragment, or open a
 * bottom-sheet menu. The post whose menu was opened is kept in pendingPost so the chosen action
 * can report it, block its user or open its conversation. The arguments are expected to come from
 * createDialog, since onViewCreated reads them with !!.
 */
package com.zalvaza.himabu.conferencecallsdialog

import android.os.Bundle
import android.view.View
import com.zalvaza.himabu.ads.views.NativeAdViewHolder
import com.zalvaza.himabu.base.fragment.BaseSwipeDialog
import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog
import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog.ActionType
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.post.activity.ConversationActivity
import com.zalvaza.himabu.report.ReportActivity
import com.zalvaza.himabu.util.JsonParser
import jp.bralevio.android.utils.view.BaseAdapter
import org.koin.android.ext.android.get

class ConferenceCallsDialog : BaseSwipeDialog(),
    BottomSheetMenuDialog.OnActionSelectedListener {

    /**
     * Set by showPopup before the menu appears and never cleared; while null, the three post
     * actions do nothing.
     */
    private var pendingPost: Post? = null

    // First factory builds the conference call pages, second one the native ad pages
    private val listAdapter = BaseAdapter(
        {
            ConferenceCallViewHolder(
                account, prefs, get<SchoolTypeConfig>(),
                ::dismiss, ::goProfile, ::joinCall, ::showPopup
            )
        },
        {
            NativeAdViewHolder(
                ::dismiss, ::showAdPopup)
        })

    private fun blockUser(post: Post) {
        // A post with no user cannot be blocked, so no request is made.
        val user = post.user ?: return
        this.addDisposable(
            profile.blockUser(requireContext(), progressDialogManager, user)
                .subscribe({
                    // Only after the block succeeds is the post removed from the pager; failures
                    // go to showError.
                    removeItem(post)
                }, { showError(it) })
        )
    }

    private fun joinCall(post: Post) {
        // A parent that does not implement PostSelectionListener gets no callback, but the dialog
        // still dismisses.
        val listener = parentFragment as? PostSelectionListener
        listener?.onPostSelected(post)
        dismiss()
    }

    private fun reportPost(post: Post) {
        val user = post.user ?: return
        startActivity(ReportActivity.createIntent(requireContext(), post, user))
    }

    private fun openConversation(post: Post) {
        ConversationActivity.start(requireContext(), post.id)
    }

    private fun showPopup(post: Post) {
        pendingPost = post
        BottomSheetMenuDialog.showInFragment(
            this, listOf(
                ActionType.CONFERENCE_INFO_BLOCK,
                ActionType.CONFERENCE_INFO_REPORT,
                ActionType.CONFERENCE_INFO_DETAIL
            )
        )
    }

    private fun showAdPopup() {
        BottomSheetMenuDialog.showInFragment(this, listOf(ActionType.REMOVE_AD))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Decodes the JSON written by createDialog; if the key is absent, the adapter items are
        // left unchanged.
        val posts = arguments!!.getString(KEY_POSTS)?.let {
            JsonParser.fromJson(it, Array<Post>::class.java).toList()
        }
        posts?.run { pagerAdapter.items = this }
        // Runs after the items are set, so the position refers to the loaded list; a missing key
        // reads as 0.
        setCurrentItem(arguments!!.getInt(KEY_POSITION))
        refreshItemsWithAds()
    }

    override val pagerAdapter: BaseAdapter get() = listAdapter

    private fun goProfile(user: User) = navigator.openUserProfile(user)

    /**
     * Any action other than these four throws IllegalStateException through error().
     */
    override fun onActionSelected(actionType: ActionType) {
        when (actionType) {
            ActionType.CONFERENCE_INFO_REPORT -> pendingPost?.let(this::reportPost)
            ActionType.CONFERENCE_INFO_BLOCK -> pendingPost?.let(this::blockUser)
            ActionType.CONFERENCE_INFO_DETAIL -> pendingPost?.let(this::openConversation)
            ActionType.REMOVE_AD -> navigator.openVip()
            else -> error("Unknown actionType: $actionType")
        }
    }

    companion object {

        private const val KEY_POSTS = "posts"
        private const val KEY_POSITION = "position"

        fun createDialog(posts: List<Post>, position: Int) =
            ConferenceCallsDialog().apply {
                arguments = Bundle().apply {
                    putString(KEY_POSTS, JsonParser.toJson(posts))
                    putInt(KEY_POSITION, position)
                }
            }
    }

    /**
     * The parent fragment implements this to receive the post chosen in joinCall.
     */
    interface PostSelectionListener {
        fun onPostSelected(post: Post)
    }
}
