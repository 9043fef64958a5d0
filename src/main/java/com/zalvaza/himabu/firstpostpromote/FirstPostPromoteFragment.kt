/*
 * Shows a list of posts whose clicks and menu picks are handed to a lazily built presenter, which
 * calls back through the FirstPostPromoteView methods to fill the list, show dialogs, copy, share,
 * open chats and ask for call permissions. Creating the fragment asks the presenter to load posts,
 * and it later hands them over through showPosts. Once the view exists, post events from
 * PostManager are observed on the main thread and applied straight to the adapter, next to the
 * presenter's list. Results from report and post-create screens go back to the presenter.
 */
package com.zalvaza.himabu.firstpostpromote

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.base.fragment.BaseListFragment
import com.zalvaza.himabu.chataccess.ChatEntryManager
import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog
import com.zalvaza.himabu.group.dialog.GroupJoinRequestDialog
import com.zalvaza.himabu.interactor.GroupInteractor
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.navigation.RequestCode
import com.zalvaza.himabu.post.PostManager
import com.zalvaza.himabu.post.adapter.PostAdapter
import com.zalvaza.himabu.post.viewholder.ReplyInfoPopup
import com.zalvaza.himabu.share.ShareContent
import com.zalvaza.himabu.share.ShareController
import com.zalvaza.himabu.util.FeatureGate
import com.zalvaza.himabu.util.JsonParser
import com.zalvaza.himabu.util.PermissionHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import jp.bralevio.android.utils.view.RxAlertDialog
import jp.bralevio.android.utils.view.lazyNone
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject

class FirstPostPromoteFragment : BaseListFragment(), FirstPostPromoteView, BottomSheetMenuDialog.OnActionSelectedListener {
    private val chat: ChatEntryManager by inject()
    private val featureMaintenanceManager: FeatureGate by inject()
    private val postManager: PostManager by inject()
    private val snsShare: ShareController by inject()
    /**
     * Holds the PostManager event subscription made in onViewCreated; it is disposed and cleared
     * in onDestroy.
     */
    private var disposable: Disposable? = null

    /**
     * Built on first use, by loadPosts in onCreate or by the adapter's callbacks. The fragment is
     * passed as the view, and the get() calls fill the constructor by position, so their order
     * must match it.
     */
    private val presenter: FirstPostPromoteContract.Presenter by lazy {
        PostPromotePresenter(
                get(), // accountManager
                analytics,
                get(), // api
                get(), // callManager
                get(), // himabuConfig
                get(), // soundPlayer
                get(), // featureMaintenanceManager
                navigator,
                get(), // postManager
                get(), // appPreferences
                get(), // accountRepository
                get(), // groupInteractor
                this)
    }

    /**
     * Tells the base list to reload every time the fragment resumes.
     */
    override val alwaysRefreshOnResume = true
    override val itemDecorations = emptyList<RecyclerView.ItemDecoration>()

    /**
     * Each callback is a presenter method reference, so building the adapter also builds the
     * presenter. The empty lambda makes that slot's action do nothing.
     */
    override val adapter by lazyNone {
        PostAdapter(
                adItemLoader,
                get(),
                get(), // schoolTypeConfig
                get(), // youtubeRepository
                lifecycle,
                navigator,
                get(),
                get(), // PostManager
                ReplyInfoPopup(navigator, get(), get(), requireContext()),
                get(), // AppPreferences
                get(), // EditorState
                presenter::isPostReportedMessageVisible,
                presenter::onPostReportedMessageClick,
                presenter::onReplyClick,
                presenter::onRepostClick,
                presenter::onItemClick,
                presenter::onCallClick,
                presenter::onUserSelected,
                presenter::onLikeClick,
                {},
                presenter::onShareClick,
                presenter::onSurveyVoted,
                presenter::onOtherButtonClick,
                presenter::onPostingResendClick,
                presenter::onPostingRemoveClick,
                showReplyChains = true
        )
    }

    companion object {
        fun newInstance() = FirstPostPromoteFragment()
    }

    /**
     * Forwards a like-all request to the presenter; setLikeAllVisible lets the presenter show or
     * hide the host's control for it.
     */
    fun start() {
        presenter.likeAllPosts()
    }

    /**
     * No paging happens here. The spinner is stopped at once, and the list is filled by the
     * presenter through showPosts.
     */
    override fun loadPage(page: Int) {
        invoke()
    }

    override fun showMaintenanceDialog() {
        featureMaintenanceManager.showMaintenanceDialog(requireContext())
    }

    /**
     * The dialog is turned into a Single so the presenter can act on the user's choice.
     */
    override fun showVideoCallVipAlert() = RxAlertDialog(requireActivity(), 0, R.string.vip_alert_post_video_call, R.string.vip_become_vip_short, R.string.common_cancel).toSingle()

    override fun showPostLikedMessage() = RxAlertDialog(requireActivity(), 0, R.string.first_post_promote_liked_message, R.string.common_ok, 0).toSingle()

    /**
     * The text goes on the clipboard under the label "text", then a dialog confirms it through
     * showMessage.
     */
    override fun copyPostText(post: Post) {
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("text", post.text)
        clipboard.setPrimaryClip(clip)
        showMessage(getString(R.string.post_copy_text_finish))
    }

    override fun sharePost(post: Post) {
        snsShare.shareContent(requireContext(), ShareContent.PostShareContent(post))
    }

    override fun finish() {
        // Only sets RESULT_OK for the host; it does not close the activity.
        activity?.setResult(Activity.RESULT_OK)
    }

    override fun startChat(post: Post) {
        // A post with no user opens nothing.
        val user = post.user ?: return
        chat.openChatRoom(requireContext(), navigator, user)
    }

    /**
     * post.user is forced non-null, so the presenter must pass only posts that have a user, or
     * this throws.
     */
    override fun showVideoCallJoinAlert(post: Post) = RxAlertDialog(requireActivity(), null, getString(R.string.call_join_alert_video, post.user!!.nickname),
            getString(R.string.common_join), getString(R.string.common_cancel)).toSingle()

    override fun updatePostItem(post: Post) {
        // The post is taken out of the adapter, not redrawn in place.
        adapter.removePost(post)
    }

    override fun showActionMenu(types: List<BottomSheetMenuDialog.ActionType>) {
        // The chosen action comes back through onActionSelected, which passes it on to the
        // presenter.
        BottomSheetMenuDialog.showInFragment(this, types)
    }

    override fun onActionSelected(actionType: BottomSheetMenuDialog.ActionType) {
        presenter.onActionSelected(actionType)
    }

    override fun showBlockAlert(user: User) = RxAlertDialog(requireContext(), null, getString(R.string.common_block_alert_message, user.nickname),
            getString(R.string.common_yes), getString(R.string.common_no)).toSingle()

    /**
     * Works only when the host is a BaseActivity; once blocking finishes, the callback reloads the
     * list with refreshData(false).
     */
    override fun blockUser(user: User) {
        (activity as? BaseActivity)?.showBlockDialog(user.id) { refreshData(false) }
    }

    /**
     * doAfter runs only when the permission result is true; on denial nothing happens.
     */
    override fun requestVideoCallPermission(doAfter: () -> Unit) =
            PermissionHelper.requestPermissions(requireActivity(), PermissionHelper.PermissionGroup.CALL_VIDEO) { if (it) doAfter.invoke() }

    /**
     * Does nothing unless the host is a FirstPostPromoteActivity.
     */
    override fun setLikeAllVisible(enabled: Boolean) {
        (activity as? FirstPostPromoteActivity)?.setLikeAllVisible(enabled)
    }

    override fun openGroup(group: Group) {
        // Hard cast: a host that is not a BaseActivity throws ClassCastException here.
        val activity = activity as BaseActivity
        get<GroupInteractor>().let {
            GroupJoinRequestDialog(activity, it, group) { }.show()
        }
    }

    override fun showMessage(message: String) {
        // Without a view no dialog is built, so late presenter callbacks are dropped.
        if (view == null) return
        val builder = AlertDialog.Builder(requireContext())
        builder.setMessage(message)
        builder.setPositiveButton(R.string.common_got_it, null)
        builder.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Pull-to-refresh is off, so the list reloads only through loadPosts here and on resume.
        setSwipeEnabled(false)
        // Starts the first load; the presenter fills the list later through showPosts.
        presenter.loadPosts()
    }

    override fun onDestroy() {
        // Disposing before super stops events from touching the adapter while the fragment is torn
        // down.
        disposable?.dispose()
        disposable = null
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter's focus tracker gets every scroll event of the list.
        view.findViewById<RecyclerView>(R.id.recycleView)
                .addOnScrollListener(adapter.focusTracker)

        // Events are moved to the main thread because they change the adapter. The error handler
        // is empty, so an error ends the stream quietly and later events are not applied.
        disposable = postManager.events
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ event ->
                val post = event.post
                if (event is PostManager.PostEvent.PostQueued) {
                    // Only posts with no groupId go into this list; group posts are skipped here
                    // and on PostSent.
                    if (post.groupId == null) {
                        adapter.addPendingPost(post)
                    }
                } else if (event is PostManager.PostEvent.PostRetried || event is PostManager.PostEvent.PostFailed) {
                    // Both retried and failed events refresh the same failed-post row.
                    adapter.updateFailedPost(post)
                } else if (event is PostManager.PostEvent.PostRemoved) {
                    adapter.removePost(post)
                } else if (event is PostManager.PostEvent.PostSent) {
                    if (post.groupId == null) {
                        // A sent post goes just below the pending and pinned rows, through
                        // appendPosts.
                        appendPosts(listOf(post))
                    }
                }
            }) { }
    }

    override fun showCallJoinAlert(post: Post) = RxAlertDialog(requireActivity(), null, getString(R.string.call_join_alert, post.user!!.nickname),
            getString(R.string.common_join), getString(R.string.common_cancel)).toSingle()

    override fun showPosts(posts: List<Post>) {
        adapter.posts.clear()
        adapter.posts.addAll(posts)
        adapter.notifyDataSetChanged()
    }

    override fun requestVoiceCallPermission(doAfter: () -> Unit) =
            PermissionHelper.requestPermissions(requireActivity(), PermissionHelper.PermissionGroup.CALL_VOICE) { if (it) doAfter.invoke() }

    private fun appendPosts(posts: List<Post>) {
        // The insert index skips the pending posts and the pinned post if there is one: with 2
        // pending posts and a pinned post, new posts go in at index 3.
        val preCount = adapter.pendingPosts.size + if (adapter.pinnedPost != null) 1 else 0
        adapter.insertPosts(preCount, posts)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == RequestCode.REPORT_POST.code) {
            presenter.onPostReported()

        } else if (requestCode == RequestCode.POST_CREATE.code) {
            // A missing "request_post" extra or JSON that does not parse ends here without telling
            // the presenter.
            val json = data?.getStringExtra("request_post") ?: return
            val post = JsonParser.fromJson(json, Post::class.java) ?: return
            presenter.onPostCreated(post)
        }
    }
}
