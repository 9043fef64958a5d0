/*
 * Binds one chat room into a list row, showing the avatar, display name, VIP state, relative
 * update time, unread badge and a preview of the last message. onAttach wires the profile, item
 * and long-press listeners once. bindItem fills the views for each room, choosing group or
 * one-to-one data. The preview wording depends on whether the current account sent the last
 * message.
 */
package com.zalvaza.himabu.chataccess

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.qr.util.TimeFormat
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.ui.viewholder.AnimatedProfileIconHolder
import com.zalvaza.himabu.format.nameAndBadge
import com.zalvaza.himabu.model.realm.ChatRoom
import com.zalvaza.himabu.model.realm.Message
import com.zalvaza.himabu.util.loadUserAvatar
import jp.bralevio.android.utils.view.ItemBinding
import jp.bralevio.android.utils.view.lazyNone

class ChatRoomViewHolder(
    private val account: AccountManager,
    private val onProfileClick: (ChatRoom) -> Unit,
    private val onItemClick: (ChatRoom) -> Unit,
    private val onItemLongClick: (ChatRoom) -> Unit
) : ItemBinding<ChatRoom>(R.layout.item_chatroom) {

    /**
     * Created on first access in bindItem, wrapping the profile icon layout at medium size.
     */
    private val animatedProfileIconHolder: AnimatedProfileIconHolder by lazyNone {
        AnimatedProfileIconHolder(itemView.findViewById(ViewIdResources.layoutProfileIcon), AnimatedProfileIconHolder.IconSize.Medium)
    }

    override fun onAttach() {
        bindClick(itemView.findViewById(ViewIdResources.imageProfileIcon), onProfileClick)
        bindClick(itemView, onItemClick)
        // Reports the room currently bound, so the listener set once in onAttach stays correct
        // after rebinding.
        itemView.setOnLongClickListener {
            onItemLongClick(currentItem)
            true
        }
    }

    override fun bindItem(item: ChatRoom) {
        // For example, a group named Club with 3 members shows Club(3) and the group thumbnail. A
        // one-to-one room without a friend shows Unknown and a null icon.
        val (icon, name) = if (item.isGroup()) {
            item.iconThumbnail to "${item.name}(${item.members.size})"
        } else {
            val iconUrl = item.friend?.profileIconThumbnail
            val nameText = item.friend?.nameAndBadge(context) ?: "Unknown"
            iconUrl to nameText
        }
        itemView.findViewById<ImageView>(ViewIdResources.imageProfileIcon).loadUserAvatar(icon)
        val isGroup = item.isGroup()
        // Groups never show VIP; a one-to-one room needs a friend whose vip is true.
        val vip = !isGroup && (item.friend?.vip == true)
        animatedProfileIconHolder.setVip(vip)

        itemView.findViewById<TextView>(ViewIdResources.textName).text = name
        itemView.findViewById<TextView>(ViewIdResources.textTime).text = TimeFormat.formatRelative(item.updatedAt)

        // The badge is hidden at 0, but its count text is set either way.
        val visible = item.unreadCount > 0
        itemView.findViewById<TextView>(ViewIdResources.textUnread).visibility = if (visible) View.VISIBLE else View.GONE
        itemView.findViewById<TextView>(ViewIdResources.textUnread).text = item.unreadCount.toString()
        itemView.findViewById<TextView>(ViewIdResources.textMessage).text = getLastMessageText(item.lastMessage)
    }

    /**
     * Accepts any ChatRoom, whether group or one-to-one.
     */
    override fun matches(item: Any): Boolean {
        return item is ChatRoom
    }

    /**
     * Returns an empty string when no user is signed in, when the message or its type is null, or
     * when the type is not listed below.
     */
    private fun getLastMessageText(message: Message?): String {
        if (account.currentUser == null) return ""
        // True when the current user sent the message; in each branch it picks the sent or self
        // wording over the received wording.
        val lastMessage = message?.userId == account.currentUser?.id
        return message?.type?.let { type ->
            when (type) {
                Message.Type.TEXT -> {
                    // A text message with null text also yields an empty string.
                    message?.text ?: ""
                }
                // Group and individual calls share one pair of strings.
                Message.Type.CALL, Message.Type.INDIVIDUAL_CALL -> {
                    if (lastMessage) {
                        context.getString(R.string.chat_message_called)
                    } else {
                        context.getString(R.string.chat_message_call)
                    }
                }
                // Ordinary and eternal images share one pair of strings.
                Message.Type.IMAGE, Message.Type.ETERNAL_IMAGE -> {
                    if (lastMessage) {
                        context.getString(R.string.chat_message_sent_image)
                    } else {
                        context.getString(R.string.chat_message_got_image)
                    }
                }
                Message.Type.GIF -> {
                    if (lastMessage) {
                        context.getString(R.string.chat_message_sent_gif)
                    } else {
                        context.getString(R.string.chat_message_got_gif)
                    }
                }
                Message.Type.STICKER -> {
                    if (lastMessage) {
                        context.getString(R.string.chat_message_sent_sticker)
                    } else {
                        context.getString(R.string.chat_message_got_sticker)
                    }
                }
                Message.Type.SCREENSHOT -> {
                    if (lastMessage) {
                        context.getString(R.string.chat_message_screenshot_self)
                    } else {
                        context.getString(R.string.chat_message_screenshot)
                    }
                }
                else -> ""
            }
        } ?: ""
    }
}
