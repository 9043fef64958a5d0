/*
 * Hosts a user-picking screen that either creates a new group chat from the picked users or adds
 * them to an existing room. Callers build the launch intent through the companion. onCreate reads
 * the extras and places a UserInviteFragment, which reports picks back through onUsersSelected;
 * that stores them and rebuilds the action bar menu. The single menu item shows the pick count
 * and, when tapped, calls inviteUsersToRoom in invite mode or inviteUsers otherwise. Both run the
 * repository call on the io scheduler, show a progress dialog until it ends, and finish the screen
 * on success.
 */
package com.zalvaza.himabu.chat.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import app.media.toImageRequestBody
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base.fragment.BaseUserSelectionFragment
import com.zalvaza.himabu.base2.SearchActivity2
import com.zalvaza.himabu.common.fragment.UserInviteFragment
import com.zalvaza.himabu.format.realmFromJson
import com.zalvaza.himabu.format.toJson
import com.zalvaza.himabu.interactor.ChatRoomRepository
import com.zalvaza.himabu.model.realm.Friend
import com.zalvaza.himabu.model.realm.User
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.getTintedDrawable
import okhttp3.RequestBody
import org.koin.android.ext.android.inject
import java.io.ByteArrayOutputStream

class ChatInviteActivity : SearchActivity2(), BaseUserSelectionFragment.UserSelectionListener {
  companion object {
    /**
     * A null includeUser is stored as an empty string, which onCreate skips instead of parsing.
     */
    fun createIntent(context: Context, inviteMode: Boolean, roomId: Long, includeUser: Friend?, excludeUserIds: List<Long>) = Intent(context, ChatInviteActivity::class.java)
        .putExtra("is_invite_mode", inviteMode)
        .putExtra("room_id", roomId)
        .putExtra("include_user", includeUser?.toJson() ?: "")
        .putExtra("exclude_users", excludeUserIds.toLongArray())

    fun start(context: Context, inviteMode: Boolean, roomId: Long, includeUser: Friend?, excludeUserIds: List<Long>) {
      context.startActivity(ChatInviteActivity.createIntent(context, inviteMode, roomId, includeUser, excludeUserIds))
    }
  }

  private val chatInteractor: ChatRoomRepository by inject()

  private var inviteMode = false
  /**
   * Set only in invite mode, and never left at 0 there because onCreate finishes when the id is 0.
   */
  private var roomId: Long? = null
  private var includeUser: User? = null
  /**
   * Latest selection from the fragment; it drives the menu title and enabled state and is the list
   * sent when the item is tapped.
   */
  private var selectedUsers: List<User> = emptyList()
  private var userInviteFragment: UserInviteFragment? = null

  private val chatRoomNames: Array<String> get() = resources.getStringArray(R.array.chatroom_names)

  /**
   * Builds a new array on every access, so inviteUsers gets a fresh copy for both the any() check
   * and the random pick.
   */
  private val avatarResIds: IntArray
    get() {
      return intArrayOf(
          R.drawable.img_avatar_groupchat_01,
          R.drawable.img_avatar_groupchat_02,
          R.drawable.img_avatar_groupchat_03,
          R.drawable.img_avatar_groupchat_04,
          R.drawable.img_avatar_groupchat_05,
          R.drawable.img_avatar_groupchat_06,
          R.drawable.img_avatar_groupchat_07,
          R.drawable.img_avatar_groupchat_08,
          R.drawable.img_avatar_groupchat_09,
          R.drawable.img_avatar_groupchat_10
      )
    }

  override fun getSearchHint(): String = getString(R.string.common_search_by_nickname)

  override fun onSearchQuery(query: String) {
    userInviteFragment?.search(query)
  }

  /**
   * invalidateOptionsMenu makes onCreateOptionsMenu run again, so the count and enabled flag match
   * the new selection.
   */
  override fun onUsersSelected(selectedUsers: List<User>) {
    this.selectedUsers = selectedUsers
    invalidateOptionsMenu()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_chat_invite)
    setTitle(R.string.chat_invite)

    val intent = intent

    inviteMode = intent.getBooleanExtra("is_invite_mode", false)
    val includeUserJson = intent.getStringExtra("include_user") ?: ""
    if (includeUserJson.isNotEmpty()) {
      includeUser = User().realmFromJson(includeUserJson)
    }

    if (inviteMode) {
      // 0L is also the default when the extra is absent, so a missing or zero room id closes the
      // screen before the fragment is added.
      roomId = intent.getLongExtra("room_id", 0L)
      if (roomId == 0L) {
        finish()
        return
      }
    }

    // Null when the extra is absent; it is handed to the fragment as is.
    val excludeUserIds = intent.getLongArrayExtra("exclude_users")

    userInviteFragment = UserInviteFragment.newInstance(excludeUserIds)

    supportFragmentManager
        .beginTransaction()
        .replace(R.id.container, userInviteFragment!!, "fragment")
        .commit()
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    super.onCreateOptionsMenu(menu)

    val count = selectedUsers.size
    val okText = if (inviteMode) R.string.common_invite else R.string.common_ok
    val label = getString(okText)
    // For example, with 3 users picked the title is the label followed by "(3)"; with none it is
    // the bare label and the item is disabled.
    val title = if (count > 0) "$label($count)" else label

    menu.add(title).apply {
      isEnabled = count > 0
      setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
      setOnMenuItemClickListener {
        if (inviteMode) {
          roomId?.let {
            inviteUsersToRoom(it, selectedUsers)
          }
        } else {
          // A mutable copy, so appending includeUser inside inviteUsers leaves selectedUsers
          // unchanged.
          inviteUsers(selectedUsers.toMutableList())
        }
        true
      }
    }

    return true
  }

  private fun inviteUsers(inviteUsers: MutableList<User>) {
    progressDialogManager.showMessageRes(R.string.common_loading)

    // The include user is appended to the members sent, so it joins the new room even when it was
    // not picked in the list.
    includeUser?.let {
      inviteUsers.add(it)
    }

    val me = account.currentUser

    // Room name: the creator's nickname followed by a random preset name
    val roomName = me?.nickname + chatRoomNames.random()
    val file: RequestBody? = if (avatarResIds.any()) {
      val avatarResId = avatarResIds.random()
      // The cast requires the tinted drawable to be a BitmapDrawable; any other drawable type
      // throws here.
      val drawable = getTintedDrawable(avatarResId) as BitmapDrawable
      val bitmap = drawable.bitmap
      val byteArrayOutputStream = ByteArrayOutputStream()
      // JPEG at quality 80 into memory; the bytes become the request body used as the new room's
      // avatar.
      bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream)
      val content = byteArrayOutputStream.toByteArray()
      content.toImageRequestBody()
    } else {
      null
    }

    // subscribeOn puts the repository work on io and observeOn delivers results on the main thread
    // for UI calls; doFinally closes the progress dialog after both success and error.
    addDisposable(
        chatInteractor.createGroupChatRoom(inviteUsers, roomName, file)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doFinally {
              progressDialogManager.dismissDialog()
            }.subscribe({
          // The launching intent goes back unchanged as the result; the new chat is opened from
          // this context right after finishing.
          setResult(Activity.RESULT_OK, intent)
          finish()

          val room = it.chat
          // The chat screen opens only when the response carries a room.
          if (room != null) {
            ChatActivity.start(this@ChatInviteActivity, room.id)
          }
        }, { error ->
          showErrorDialog(error)
        })
    )
  }

  private fun inviteUsersToRoom(roomId: Long, inviteUsers: List<User>) {
    progressDialogManager.showMessageRes(R.string.common_loading)

    addDisposable(
        chatInteractor.inviteMembers(roomId, inviteUsers)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doFinally {
              progressDialogManager.dismissDialog()
            }
            .subscribe({
              finish()
            }, {
              // Failure shows a fixed message with no error detail and keeps the screen open with
              // the same selection.
              AlertDialog.Builder(this).apply {
                setTitle(R.string.common_invite_fail)
                setPositiveButton(R.string.common_got_it, null)
                show()
              }
            })
    )
  }
}
