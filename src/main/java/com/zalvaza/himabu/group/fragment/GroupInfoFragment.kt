/*
 * Shows a group's info screen as one list of rows: the description, the owner, the moderators,
 * member links and actions that depend on the viewer's role. The group is first read from the JSON
 * in Args during onCreate. loadPage then fetches a fresh group and its moderators, stores the
 * group and builds the rows through bindGroupInfo into the BindingAdapter. Row clicks go to the
 * navigator, to confirmation dialogs or to GroupInteractor calls. Sharing to the timeline goes
 * through CreatePostActivity, and the post JSON it returns is handed to PostManager.
 */
package com.zalvaza.himabu.group.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.base.fragment.BaseListFragment
import com.zalvaza.himabu.format.realmFromJson
import com.zalvaza.himabu.format.toJson
import com.zalvaza.himabu.group.activity.CreateGroupActivity
import com.zalvaza.himabu.interactor.GroupInteractor
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.navigation.RequestCode
import com.zalvaza.himabu.items.CommonHeaderDelegate
import com.zalvaza.himabu.items.CommonHeaderDelegate.CommonHeaderItem
import com.zalvaza.himabu.items.GuideHeaderDelegate
import com.zalvaza.himabu.items.GuideHeaderDelegate.GuideHeaderItem
import com.zalvaza.himabu.items.SettingActionDelegate
import com.zalvaza.himabu.items.SettingActionDelegate.SettingActionItem
import com.zalvaza.himabu.items.UserActionItemHolder
import com.zalvaza.himabu.post.PostManager
import com.zalvaza.himabu.post.create.CreatePostActivity
import com.zalvaza.himabu.util.JsonParser
import com.zalvaza.himabu.util.LoadingTransformers
import com.zalvaza.himabu.util.getArgs
import io.reactivex.android.schedulers.AndroidSchedulers
import jp.bralevio.android.utils.view.BindingAdapter
import jp.bralevio.android.utils.view.ItemSeparator
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject

/**
 * The group property is lateinit and is set in onCreate, so any method that reads it before then
 * would throw.
 */
class GroupInfoFragment() : BaseListFragment() {
    private val config: HimabuConfig by inject()
    private val postManager: PostManager by inject()
    private val groupInteractor: GroupInteractor by inject()

    /**
     * loadPage and onAddModeratorClick replace this with a freshly fetched copy; click lambdas
     * read the property when they run, so they see the latest copy.
     */
    private lateinit var group: Group
    /**
     * Holds the moderator list last passed to bindGroupInfo; it starts empty.
     */
    private var moderators = emptyList<User>()

    override val itemDecorations: List<RecyclerView.ItemDecoration> = listOf(
        ItemSeparator(R.color.divider, 1f)
    )

    /**
     * Keeps one factory per row kind: user rows, plain headers, the guide header and setting
     * actions. The two get() calls resolve the user holder's dependencies from Koin, and a tap on
     * any user row goes to onItemClick.
     */
    private val itemFactory = BindingAdapter(
        {
            UserActionItemHolder(
                get(),
                get(),
                onItemClick = ::onItemClick
            )
        },
        ::CommonHeaderDelegate,
        ::GuideHeaderDelegate,
        ::SettingActionDelegate
    )

    /**
     * Returns the same itemFactory instance each time, so setItems in bindGroupInfo updates the
     * list this fragment shows.
     */
    override val adapter get() = itemFactory

    /**
     * Fetches the group again before opening the moderator picker so the picker gets current data;
     * on error nothing opens and nothing is shown.
     */
    private fun onAddModeratorClick() {
        addDisposable(
            groupInteractor.getGroup(group.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    group = it
                    navigator.openGroupModeratorSelect(group)
                }, {})
        )
    }

    /**
     * The group travels as JSON under the "group" extra and no result is requested, so edits show
     * here only after a later reload.
     */
    private fun onEditClick() {
        startActivity(
            Intent(requireContext(), CreateGroupActivity::class.java).putExtra("group", group.toJson())
        )
    }

    /**
     * The request code is matched in onActivityResult, which sends the post the share screen
     * returns.
     */
    private fun onShareClick() {
        startActivityForResult(
            CreatePostActivity.IntentFactory.createShareGroupIntent(requireActivity(), group),
            RequestCode.GROUP_SHARE.code
        )
    }

    /**
     * The dialog cannot be cancelled, so its button is the only way out; the button returns
     * RESULT_OK with the activity's own intent and finishes it, and activity?. skips that when the
     * fragment is detached.
     */
    private fun showResultDialog(deleted: Boolean) {
        AlertDialog.Builder(requireContext()).apply {
            setCancelable(false)
            setMessage(
                if (deleted) R.string.group_delete_success
                else R.string.group_leave_success
            )
            setPositiveButton(R.string.common_got_it) { _, _ ->
                activity?.apply {
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        }.show()
    }

    /**
     * The chosen message has the group's topic formatted into it.
     */
    private fun showDeleteLeaveConfirm(deleteMode: Boolean) {
        val messageRes = if (deleteMode) R.string.group_delete_message else R.string.group_leave_message
        val okRes = if (deleteMode) R.string.group_delete_ok else R.string.group_leave_ok
        AlertDialog.Builder(requireContext()).apply {
            setMessage(getString(messageRes, group.topic))
            setNegativeButton(R.string.common_cancel, null)
            setPositiveButton(okRes) { _, _ -> leaveOrDeleteGroupFor(group, deleteMode) }
        }.show()
    }

    /**
     * Delete and leave both call leaveGroup; deleteGroup only picks the success text. A progress
     * dialog runs while the call is pending, and failures go to showErrorDialog.
     */
    private fun leaveOrDeleteGroupFor(target: Group, deleteGroup: Boolean) {
        addDisposable(
            groupInteractor.leaveGroup(target)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LoadingTransformers.completableLoadingTransformer(progressDialogManager))
                .subscribe(
                    {
                        showResultDialog(deleteGroup)
                    },
                    {
                        showErrorDialog(it)
                    })
        )
    }

    /**
     * On success the list is reloaded; failures are ignored.
     */
    private fun removeModerator(user: User) {
        // Acts on the group currently stored in the field.
        addDisposable(
            groupInteractor.removeGroupModerator(group, user)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    fetch()
                }, {})
        )
    }

    /**
     * Returns silently when there is no signed-in user or the group has no owner. Only when the
     * owner taps someone else is a menu shown, and its positions 0 and 1 follow the order of the
     * actions list. For example, a moderator tapping the owner goes straight to openProfile.
     */
    private fun onItemClick(user: User) {
        val me = account.currentUser ?: return
        val owner = group.owner ?: return

        if (me.id == owner.id && user.id != owner.id) {
            val actions = listOf(
                R.string.group_action_remove_moderator,
                R.string.common_view_profile
            ).map { getString(it) }.toTypedArray()
            AlertDialog.Builder(requireContext()).apply {
                setNegativeButton(R.string.common_cancel, null)
                setItems(actions) { _, position ->
                    when (position) {
                        0 -> removeModerator(user)
                        1 -> navigator.openUserProfile(user)
                    }
                }
            }.show()
        } else {
            navigator.openProfile(user.id)
        }
    }

    /**
     * Moderators are stored before the early return, so with no signed-in user the list is kept
     * but no rows are set.
     */
    private fun bindGroupInfo(moderators: List<User>) {
        this.moderators = moderators
        val me = account.currentUser ?: return
        val owner = group.owner

        // The role decides which of the gated rows below are kept.
        val role = group.getRole(me)
        // A null or blank description is replaced by a placeholder text.
        val description = group.description?.takeIf { it.isNotBlank() }
            ?: getString(R.string.group_no_description)

        // The action rows are built up front, and the takeIf checks below decide which of them
        // appear.
        val transferAction = SettingActionItem(
            R.string.group_info_transfer_owner,
            R.drawable.ic_user_arrow,
            R.color.ic_1,
            { navigator.openGroupTransferOwner(group.id) }
        )
        val addModeratorAction = SettingActionItem(
            R.string.group_info_add_moderator,
            R.drawable.ic_user_plus,
            R.color.ic_1,
            ::onAddModeratorClick
        )
        val bannedAction = SettingActionItem(
            R.string.group_banned_member,
            R.drawable.ic_stop,
            R.color.ic_1,
            { navigator.openBannedMembers(group.id) }
        )
        val shareTimelineAction = SettingActionItem(
            R.string.group_menu_share_timeline,
            R.drawable.ic_box_out_up,
            R.color.ic_1,
            ::onShareClick
        )
        val shareAction = SettingActionItem(
            R.string.group_menu_share,
            R.drawable.ic_share,
            R.color.ic_1,
            { navigator.openGroupShare(group) }
        )
        val editAction = SettingActionItem(
            R.string.group_info_edit,
            R.drawable.ic_settings,
            R.color.ic_1,
            ::onEditClick
        )
        // This row is kept only for owners, so role.isOwner is true here and the dialog runs in
        // delete mode.
        val deleteAction = SettingActionItem(
            R.string.group_info_delete,
            R.drawable.ic_delete,
            R.color.ic_red,
            { showDeleteLeaveConfirm(role.isOwner) }
        )
        // This row is kept only for non-owners, so it opens leave mode. For example, a joined
        // plain member in a group with 2 moderators sees: the description, the manager header, the
        // owner, a count header for 2, both moderators, the member header, the members row, the
        // others header, help, share to timeline, share (JP server only) and leave. An owner with
        // no moderators still gets the count header for 0 and the add-moderator row.
        val leaveAction = SettingActionItem(
            R.string.group_info_leave,
            R.drawable.ic_leave,
            R.color.ic_red,
            { showDeleteLeaveConfirm(role.isOwner) }
        )

        // Entries that depend on the user's role are left out as null
        itemFactory.setItems(
            listOfNotNull(
                GuideHeaderItem(description, true),
                if (owner != null) CommonHeaderItem.fromResId(R.string.group_manager) else null,
                owner,
                transferAction.takeIf { role.isOwner },
                if (moderators.isNotEmpty() || role.isOwner)
                    CommonHeaderItem.fromText(getString(R.string.group_moderator_count, moderators.size))
                else null,
                *moderators.toTypedArray(),
                addModeratorAction.takeIf { role.isOwner },
                CommonHeaderItem.fromResId(R.string.group_member),
                SettingActionItem(
                    R.string.group_member,
                    R.drawable.ic_user_list,
                    R.color.ic_1,
                    { navigator.openGroupMembers(group, false) }
                ),
                bannedAction.takeIf { role.isOwner || role.isModerator },
                CommonHeaderItem.fromResId(R.string.common_others),
                SettingActionItem(
                    R.string.group_info_help,
                    R.drawable.ic_chat_help,
                    R.color.ic_1,
                    navigator::openModeratorHelp
                ),
                shareTimelineAction,
                shareAction.takeIf { config.getServerType() == HimabuConfig.ServerType.JP },
                editAction.takeIf { role.isOwner || role.isModerator },
                deleteAction.takeIf { group.isJoined && role.isOwner },
                leaveAction.takeIf { group.isJoined && !role.isOwner },
            )
        )
    }

    /**
     * The page number is not used. The refreshed group's id is used to fetch its moderators, and
     * members without a user object are dropped. invoke() runs on success and on error, and errors
     * leave the previous rows in place.
     */
    override fun loadPage(page: Int) {
        addDisposable(
            groupInteractor.getGroup(group.id)
                .flatMap { newGroup ->
                    api.getGroupModerators(
                        newGroup.id,
                        null,
                        "moderator"
                    ).map { response ->
                        newGroup to response.groupUsers.mapNotNull { it.user }
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { invoke() }
                .subscribe({ (group, moderators) ->
                    this.group = group
                    // Called only after the field is reassigned, because bindGroupInfo reads
                    // group.
                    bindGroupInfo(moderators)
                }, {})
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful share result that carries the post extra is handled; any other result
        // is passed up and ignored here.
        if (requestCode == RequestCode.GROUP_SHARE.code && resultCode == Activity.RESULT_OK
            && data != null && data.hasExtra(CreatePostActivity.EXTRA_REQUEST_POST)
        ) {
            val json = data.extras?.getString(CreatePostActivity.EXTRA_REQUEST_POST)!!
            // The post comes back as JSON, is rebuilt as a Post and is then handed to postManager
            // for sending.
            val post = JsonParser.fromJson(json, Post::class.java)
            postManager.sendPost(post)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment must be created with Args in its arguments; otherwise the !! throws.
        val args = arguments!!.getArgs<Args>()
        this.group = Group().realmFromJson(args.groupJson)
    }

    /**
     * Carries the group as a single JSON string so it can go through fragment arguments.
     */
    class Args(val groupJson: String) : Parcelable {
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(groupJson)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Args> {
                // Reads back the one string written in writeToParcel; groupJson is non-null, so
                // the !! holds for parcels written by this class.
                override fun createFromParcel(source: Parcel) = Args(source.readString()!!)
                override fun newArray(size: Int) = arrayOfNulls<Args>(size)
            }
        }
    }
}
