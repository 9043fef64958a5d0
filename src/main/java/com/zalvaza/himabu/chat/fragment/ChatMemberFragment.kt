/*
 * Shows a chat room's members, decoded from JSON in the fragment arguments, as one list that can't
 * be pulled to refresh. Tapping a member either passes it to the hosting ChatMemberActivity or
 * opens its profile. A long press by the room owner on another member stores that member as
 * pending and opens a bottom-sheet menu. When the remove action comes back through
 * onActionSelected, the pending member is kicked through the repository and dropped from the list
 * on success.
 */
package com.zalvaza.himabu.chat.fragment

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.widget.Toast
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base.fragment.BaseListFragment
import com.zalvaza.himabu.chat.activity.ChatMemberActivity
import com.zalvaza.himabu.common.dialog.BottomSheetMenuDialog
import com.zalvaza.himabu.format.realmFromJson
import com.zalvaza.himabu.interactor.ChatRoomRepository
import com.zalvaza.himabu.model.realm.ChatRoom
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.items.CommonHeaderDelegate
import com.zalvaza.himabu.items.UserActionItemHolder
import com.zalvaza.himabu.util.JsonParser
import com.zalvaza.himabu.util.getArgs as getTypedParcelable
import io.reactivex.android.schedulers.AndroidSchedulers
import jp.bralevio.android.utils.view.BindingAdapter
import jp.bralevio.android.utils.view.lazyNone
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject

class ChatMemberFragment : BaseListFragment(), BottomSheetMenuDialog.OnActionSelectedListener {
  override val adapter: BindingAdapter = BindingAdapter(
                                            { UserActionItemHolder(get(), get(), onItemLongClick = ::onItemLongClick, onItemClick = ::onItemClick) },
                                            { CommonHeaderDelegate() })

  private val args: Args by lazyNone { arguments!!.getTypedParcelable<Args>() }
  private val chatInteractor by inject<ChatRoomRepository>()
  /**
   * Parsed on first access and reused, so the list shows the members held in the JSON that was
   * passed in.
   */
  private val room: ChatRoom by lazyNone { ChatRoom().realmFromJson(args.roomJson) }
  /**
   * Holds the long-pressed member between opening the menu and the action callback; null means no
   * removal is waiting.
   */
  private var pendingRemoveUser: User? = null

  private val hasMoreItems: Boolean get() = false

  override fun loadPage(page: Int) {
    // Members are stored as friends; convert each one to a User through JSON.
    val users = room.members.map { JsonParser.fromJson(JsonParser.toJson(it), User::class.java) }
    // Only page 0 fills the adapter; any later page leaves the items as they are.
    if (page == 0) adapter.items = users

  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isEnabled = false
    fetch()
  }

  override fun onActionSelected(actionType: BottomSheetMenuDialog.ActionType) {
    when (actionType) {
      BottomSheetMenuDialog.ActionType.CHAT_GROUP_MEMBER_REMOVE -> {
        pendingRemoveUser?.let { user ->
          removeMember(user)
        }
      }
      else -> Unit
    }
    // Cleared for every action type, so a later menu can't remove a member chosen earlier.
    pendingRemoveUser = null
  }

  private fun onItemClick(user: User) {
    // In activity mode the host must be a ChatMemberActivity, or the cast throws.
    if (args.activityMode) {
      (activity as ChatMemberActivity).onUserSelected(user)
    } else {
      navigator.openUserProfile(user)
    }
  }

  private fun onItemLongClick(user: User): Boolean {
    account.currentUser?.let {  me ->
      val canEdit = me.id == room.ownerId && user != me
      if (args.canEditMembers && canEdit) {
        pendingRemoveUser = user
        BottomSheetMenuDialog.showInFragment(this, listOf(BottomSheetMenuDialog.ActionType.CHAT_GROUP_MEMBER_REMOVE))
      }
    }
    // Returns true even when no menu opens, so the long press is always consumed.
    return true
  }

  private fun removeMember(user: User) {
    // On success the user leaves the adapter on the main thread; on failure a toast appears only
    // while a context exists.
    addDisposable(chatInteractor.kickMember(room.id, user.id)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({ adapter.items -= user }, { e ->
        context?.let { Toast.makeText(it, e.localizedMessage, Toast.LENGTH_SHORT).show() }
      }))
  }

  class Args(val roomJson: String, val canEditMembers: Boolean, val activityMode: Boolean) : Parcelable {
    override fun describeContents() = 0
    /**
     * Writes the string, then the two flags as 1 or 0; CREATOR must read them in this order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
      dest.writeString(roomJson)
      dest.writeInt(if (canEditMembers) 1 else 0)
      dest.writeInt(if (activityMode) 1 else 0)
    }

    companion object {
      @Suppress("unused")
      @JvmField
      val CREATOR: Parcelable.Creator<Args> = object : Parcelable.Creator<Args> {
        // Any nonzero int reads back as true.
        override fun createFromParcel(source: Parcel) = Args(source.readString(), source.readInt() != 0, source.readInt() != 0)
        override fun newArray(size: Int): Array<Args?> = arrayOfNulls(size)
      }
    }
  }
}
