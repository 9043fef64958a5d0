/*
 * Lists the members of a chat room passed in as JSON, either for viewing or editing them or for
 * picking one member to return to the caller. onCreate parses the room and the two flags and hands
 * them to a ChatMemberFragment. onUserSelected is the return path: it refuses the current user
 * with an alert and otherwise puts the chosen id into the result and finishes.
 */
package com.zalvaza.himabu.chat.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.chat.fragment.ChatMemberFragment
import com.zalvaza.himabu.format.realmFromJson
import com.zalvaza.himabu.format.toJson
import com.zalvaza.himabu.model.realm.ChatRoom
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.util.FragmentArgs
import jp.bralevio.android.utils.view.RxAlertDialog

class ChatMemberActivity : BaseActivity() {
    companion object {
        fun createIntent(context: Context, room: ChatRoom, canEdit: Boolean, selectMode: Boolean) =
            Intent(context, ChatMemberActivity::class.java)
                .putExtra("room", room.toJson())
                .putExtra("is_can_edit", canEdit)
                .putExtra("is_select_mode", selectMode)

        fun start(context: Context, room: ChatRoom, canEdit: Boolean, selectMode: Boolean) {
            context.startActivity(createIntent(context, room, canEdit, selectMode))
        }
    }

    /**
     * Assigned only when the room extra is non-empty; otherwise the activity finishes without ever
     * setting it.
     */
    private lateinit var room: ChatRoom

    private var canEdit: Boolean = false
    private var selectMode: Boolean = false

    /**
     * Picking oneself only shows an alert and leaves the screen open; any other user's id is added
     * to the launching intent, which is returned as the RESULT_OK data.
     */
    fun onUserSelected(user: User) {
        val userId = user.id
        val me = account.currentUser
        if (me != null && userId == me.id) {
            addDisposable(RxAlertDialog(this, 0, R.string.chat_member_alert_report_self, R.string.common_got_it, 0).toSingle().subscribe({}, {}))
        } else {
            intent.putExtra("user_id", user.id)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)

        // A missing or empty room extra ends the screen at once, so no fragment is added.
        val roomJson = intent.getStringExtra("room") ?: ""
        if (roomJson.isNotEmpty()) {
            room = ChatRoom().realmFromJson(roomJson)
            canEdit = intent.getBooleanExtra("is_can_edit", false)
            selectMode = intent.getBooleanExtra("is_select_mode", false)
            setTitle(if (selectMode) R.string.chat_member_report_select_user else R.string.chat_member)

            val fragment = ChatMemberFragment()
            // The fragment gets the room serialized again from the parsed object, together with
            // the edit and select flags.
            FragmentArgs.putArgs(
                    fragment, ChatMemberFragment.Args(
                    roomJson = room.toJson(),
                    canEditMembers = canEdit,
                    activityMode = selectMode
                )
            )
            val fragmentManager = supportFragmentManager
            with(fragmentManager.beginTransaction()) {
                replace(R.id.container, fragment)
                commit()
            }
        } else {
            finish()
        }
    }

}
