/*
 * Shows a bottom-sheet menu of actions, each drawn with a title string and an icon, and reports
 * which one was tapped. Callers use showInFragment or showInActivity, which wrap the chosen
 * ActionType list in a parcelable Args, store it in the fragment arguments and show the sheet
 * through the matching fragment manager. In onViewCreated the arguments are read and handed to a
 * RecyclerView adapter, whose ActionAdapter binding draws each entry and sends taps to
 * onBottomMenuItemClick. That handler dismisses the sheet, then forwards the type to the parent
 * fragment and the host activity, whichever implement OnActionSelectedListener.
 */
package com.zalvaza.himabu.common.dialog

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.base.fragment.BaseFragment
import com.zalvaza.himabu.util.FragmentArgs
import jp.bralevio.android.utils.view.BindingAdapter
import jp.bralevio.android.utils.view.ItemBinding
import jp.bralevio.android.utils.view.lazyNone
import jp.bralevio.android.utils.view.setLeftIcon
import kotlinx.android.parcel.Parcelize

class BottomSheetMenuDialog : BaseFragment() {

    private val themeResId = R.style.BottomSheetDialog
    /**
     * Arguments are read on the first use of args, in onViewCreated; the !! throws if the fragment
     * was created without arguments, so it must be shown through the companion helpers or be given
     * arguments another way.
     */
    private val argsLazy = lazyNone { FragmentArgs.readArgs<Args>(arguments!!) }
    private val args get() = argsLazy.value

    /**
     * There is no registration step: onBottomMenuItemClick finds receivers by casting the parent
     * fragment and the activity to this interface.
     */
    interface OnActionSelectedListener {
        fun onActionSelected(actionType: ActionType)
    }

    /**
     * Each entry pairs the title and icon that ActionAdapter.bindItem shows. Being Parcelable lets
     * a list travel inside Args. Icons are shared, for example POST_REPORT, CHAT_REPORT and
     * GROUP_REPORT all use ic_report, so on screen only the title tells such entries apart.
     */
    @Parcelize
    enum class ActionType(
        @param:StringRes val titleRes: Int,
        @param:DrawableRes val iconRes: Int
    ) : Parcelable {
        POST_BLOCK(R.string.post_menu_block, R.drawable.ic_user_remove),
        POST_REPORT(R.string.post_menu_report, R.drawable.ic_report),
        POST_CHAT(R.string.post_menu_chat, R.drawable.ic_chat_dots),
        POST_SHARE(R.string.post_menu_share, R.drawable.ic_share),
        POST_COPY(R.string.post_menu_copy, R.drawable.ic_copy),
        POST_PIN(R.string.post_menu_pin, R.drawable.ic_pin),
        POST_REMOVE(R.string.post_menu_remove, R.drawable.ic_delete),

        CHAT_INVITE(R.string.chat_menu_invite, R.drawable.ic_user_plus),
        CHAT_EDIT(R.string.chat_menu_edit, R.drawable.ic_settings),
        CHAT_REPORT(R.string.chat_menu_report, R.drawable.ic_report),
        CHAT_BLOCK(R.string.chat_menu_block, R.drawable.ic_user_remove),
        CHAT_LEAVE(R.string.chat_menu_leave, R.drawable.ic_delete),

        CHAT_GROUP_INVITE(R.string.chat_menu_group_invite, R.drawable.ic_user_plus),
        CHAT_GROUP_EDIT(R.string.chat_menu_group_edit, R.drawable.ic_settings),
        CHAT_GROUP_MEMBER(R.string.chat_menu_group_member, R.drawable.ic_user_list),
        /**
         * Unlike its neighbours, this entry takes the shared common_delete string rather than a
         * chat-menu string.
         */
        CHAT_GROUP_MEMBER_REMOVE(R.string.common_delete, R.drawable.ic_user_remove),
        CHAT_GROUP_REPORT(R.string.chat_menu_group_report, R.drawable.ic_report),
        CHAT_GROUP_LEAVE(R.string.chat_menu_group_leave, R.drawable.ic_leave),
        CHAT_GROUP_DELETE(R.string.chat_menu_group_delete, R.drawable.ic_delete),

        GROUP_INFO(R.string.group_menu_info, R.drawable.ic_info_circle),
        GROUP_EDIT(R.string.group_menu_setting, R.drawable.ic_settings),
        GROUP_MEMBER(R.string.group_menu_members, R.drawable.ic_user_list),
        GROUP_INVITE(R.string.group_menu_invite, R.drawable.ic_user_plus),
        GROUP_REPORT(R.string.group_menu_report, R.drawable.ic_report),
        GROUP_REQUEST(R.string.group_menu_request, R.drawable.ic_inbox),
        GROUP_SHARE_TIMELINE(R.string.group_menu_share_timeline, R.drawable.ic_box_out_up),
        GROUP_SHARE(R.string.group_menu_share, R.drawable.ic_share),
        GROUP_NOTIFICATION(R.string.group_menu_notification, R.drawable.ic_notification),
        GROUP_MEMBER_BAN(R.string.group_action_ban, R.drawable.ic_stop),
        GROUP_MEMBER_ADD_MODERATOR(R.string.group_action_add_moderator, R.drawable.ic_user_plus),
        GROUP_MEMBER_REMOVE_MODERATOR(R.string.group_action_remove_moderator, R.drawable.ic_user_remove),

        PROFILE_BLOCK(R.string.profile_menu_block, R.drawable.ic_user_remove),
        PROFILE_REPORT(R.string.profile_menu_report, R.drawable.ic_report),
        PROFILE_CHAT(R.string.profile_menu_chat, R.drawable.ic_chat_dots),

        CONFERENCE_INFO_REPORT(R.string.conference_info_menu_report, R.drawable.ic_report),
        CONFERENCE_INFO_BLOCK(R.string.conference_info_menu_block, R.drawable.ic_user_remove),
        CONFERENCE_INFO_DETAIL(R.string.conference_info_menu_detail, R.drawable.ic_info_circle),

        VIP_MANAGEMENT(R.string.vip_menu_management, R.drawable.ic_settings),
        VIP_STRUCTURE(R.string.vip_menu_structure, R.drawable.ic_vip),

        REMOVE_AD(R.string.ads_how_to_remove, R.drawable.ic_delete)
    }

    /**
     * The list's order becomes the display order, since onViewCreated passes it to setItems
     * unchanged.
     */
    @Parcelize
    private class Args(
        val types: List<ActionType>
    ) : Parcelable

    companion object {
        /**
         * Using the child fragment manager makes the given fragment this dialog's parentFragment,
         * which is what lets it receive onActionSelected.
         */
        fun showInFragment(
            fragment: Fragment,
            types: List<ActionType>,
            tag: String = BottomSheetMenuDialog::class.java.name
        ) {
            BottomSheetMenuDialog().apply {
                FragmentArgs.putArgs(this, Args(types))
            }.show(
                fragment.childFragmentManager,
                tag
            )
        }

        /**
         * Shown through the activity's manager, the dialog has no parent fragment, so only the
         * activity can be notified.
         */
        fun showInActivity(
            activity: FragmentActivity,
            types: List<ActionType>,
            tag: String = BottomSheetMenuDialog::class.java.name
        ) {
            BottomSheetMenuDialog().apply {
                FragmentArgs.putArgs(this, Args(types))
            }.show(
                activity.supportFragmentManager,
                tag
            )
        }
    }

    /**
     * The work runs inside the base class debouncer's runUnlessThrottled. If both the parent
     * fragment and the activity implement the listener, each is called once; if neither does, the
     * tap only dismisses the sheet.
     */
    private fun onBottomMenuItemClick(type: ActionType) {
        debouncer.runUnlessThrottled {
            dismiss()
            // Both the parent fragment and the host activity are notified when they listen.
            (parentFragment as? OnActionSelectedListener)?.onActionSelected(type)
            (activity as? OnActionSelectedListener)?.onActionSelected(type)
        }
    }

    /**
     * Hands R.style.BottomSheetDialog to the base class as its style.
     */
    override val styleRes get() = themeResId

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.dialog_bottom_sheet_menu, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The list is looked up by an id from ViewIdResources rather than directly from R.id.
        val recyclerView = requireView().findViewById<RecyclerView>(ViewIdResources.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        // The adapter holds a single ActionAdapter binding, so every row is an action row.
        recyclerView.adapter = BindingAdapter {
            ActionAdapter(::onBottomMenuItemClick)
        }.apply {
            setItems(args.types)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Binding for one menu row, inflated from item_bottom_sheet_menu, with the click callback
     * supplied by the dialog.
     */
    class ActionAdapter(
        private val onItemClick: (ActionType) -> Unit
    ) : ItemBinding<ActionType>(
        R.layout.item_bottom_sheet_menu
    ) {
        override fun bindItem(item: ActionType) {
            // The !! assumes bindItem runs only once the row view exists.
            val textView = containerView!!.findViewById<TextView>(ViewIdResources.buttonMenu)
            textView.text = textView.context.getString(item.titleRes)
            // Puts the icon to the left of the text, tinted with R.color.ic_1.
            textView.setLeftIcon(item.iconRes, R.color.ic_1)
        }

        /**
         * Every ActionType matches, so this binding handles the whole list.
         */
        override fun matches(item: Any): Boolean {
            return item is ActionType
        }

        /**
         * Click wiring lives in onAttach rather than bindItem, with bindClick given onItemClick.
         */
        override fun onAttach() {
            val button = containerView!!.findViewById<TextView>(ViewIdResources.buttonMenu)
            button.bindClick(onItemClick)
        }
    }
}
