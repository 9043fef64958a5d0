/*
 * Feeds a chat room's messages to a RecyclerView. getItemViewType maps each message type to a
 * private view-type number. onCreateViewHolder inflates the shared item_chat layout and leaves
 * only the matching content child visible. onBindViewHolder binds by holder class and also reads
 * the item at position + 1, passing it as the date-separator neighbour, the highlight test and
 * prevMsg. Message holders are released on recycle.
 */
package com.zalvaza.himabu.chat

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import app.imageloader.DefaultImageLoader
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.FileManager
import com.zalvaza.himabu.chat.sticker.StickerDownloader
import com.zalvaza.himabu.feed.adapter.HeaderAdapter
import com.zalvaza.himabu.model.realm.ChatRoom
import com.zalvaza.himabu.model.realm.Friend
import com.zalvaza.himabu.model.realm.Message
import com.zalvaza.himabu.model.realm.User
import java.io.File

class MessageAdapter(
    private val stickerDownloadManager: StickerDownloader,
    private val imageLoader: DefaultImageLoader,
    private val prefs: AppPreferences,
    private val fileStore: FileManager,
    private val user: User,
    var room: ChatRoom,
    private val callbacks: Callbacks
) : HeaderAdapter() {

    /**
     * The list that backs the adapter: item count and positions index into it directly, so the
     * caller must keep it in step with what the RecyclerView has been told.
     */
    val messages = mutableListOf<Message>()

    override fun getItemCount(): Int = messages.size

    /**
     * Implemented by the host screen; passed to the text, media and call holders and to the sender
     * and sending-state binds.
     */
    interface Callbacks {
        fun onFriendClick(view: View, friend: Friend)
        fun onAttachmentClick(item: Message)
        fun onImageFileClick(_message: Message, file: File)
        fun onCallMessageClick(item: Message)
        fun onFailedMessageClick(item: Message)
        fun onTextMessageLongClick(item: Message)
    }

    /**
     * For example, INDIVIDUAL_CALL maps to CALL_MESSAGE (9), SCREENSHOT to LOG_MESSAGE, and any
     * unlisted type falls back to CHAT_LOG.
     */
    override fun getItemViewType(position: Int): Int {
        val type = getMessage(position).type

        return when (type) {
            Message.Type.TEXT -> TEXT_MESSAGE
            Message.Type.IMAGE, Message.Type.ETERNAL_IMAGE -> MEDIA_MESSAGE
            Message.Type.GIF -> GIF_MESSAGE
            Message.Type.STICKER -> STICKER_MESSAGE
            Message.Type.SCREENSHOT -> LOG_MESSAGE
            Message.Type.CALL, Message.Type.INDIVIDUAL_CALL -> CALL_MESSAGE
            else -> CHAT_LOG
        }
    }

    /**
     * Content holders receive the child id that inflateItem leaves visible; media and call items
     * both keep layoutMedia. Log and chat-log holders build their own views.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            LOG_MESSAGE -> LogMessageViewHolder.create(parent)

            STICKER_MESSAGE -> StickerMessageViewHolder(
                stickerDownloadManager,
                inflateItem(parent, R.id.stickerView),
                imageLoader
            )

            GIF_MESSAGE -> {
                GifMessageViewHolder(inflateItem(parent, R.id.imageGif), imageLoader)
            }

            TEXT_MESSAGE -> {
                TextMessageViewHolder(
                    inflateItem(parent, R.id.textMessage),
                    imageLoader,
                    prefs,
                    callbacks
                )
            }

            MEDIA_MESSAGE -> {
                MediaMessageViewHolder(
                    inflateItem(parent, R.id.layoutMedia),
                    imageLoader,
                    fileStore,
                    callbacks
                )
            }

            CALL_MESSAGE -> {
                CallMessageViewHolder(
                    inflateItem(parent, R.id.layoutMedia),
                    imageLoader,
                    callbacks
                )
            }

            else -> ChatLogViewHolder.create(parent)
        }
    }

    private fun getMessage(position: Int): Message = messages[position]

    /**
     * Returns null when the sender is not in room.members, and bindSender then receives a null
     * friend.
     */
    private fun findMember(userId: Long): Friend? {
        return room.members.find { friend -> friend.id == userId }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message = getMessage(position)
        val next = position + 1
        // The message at the next position, null for the last item.
        val nextMessage = if (next < itemCount) getMessage(next) else null
        val sender = findMember(message.userId)

        if (holder is LogMessageViewHolder) {
            holder.bind(room, message, user.id)
        }

        if (holder is ChatLogViewHolder) {
            holder.bind(room)
        }

        if (holder is MessageViewHolder) {
            val mine = message.userId == user.id

            holder.updateState(incoming = !mine)
            // Highlights the last message of a run from one sender. With senders A, A, B at
            // positions 0, 1 and 2, position 0 gets false, position 1 gets true because its
            // neighbour is B, and position 2 gets true because it is the last item. This runs
            // before bindMessage so that a call bubble is built with the right highlight.
            holder.onHighlightChanged(
                highlight = nextMessage == null ||
                        nextMessage.userId != message.userId
            )

            holder.bindDateSeparator(message, nextMessage)
            holder.bindSentTime(
                room = room,
                message = message
            )

            holder.bindMessage(message, mine)

            // Own messages hide the avatar and name and show the sending state; others show the
            // sender and hide the sending indicator.
            if (mine) {
                holder.hideProfileInfo()
                holder.bindSendingState(message, callbacks)
            } else {
                holder.bindSender(
                    room = room,
                    friend = sender,
                    prevMsg = nextMessage,
                    message = message,
                    callbacks = callbacks
                )

                holder.hideSendingIndicator()
            }
        }
    }

    /**
     * Lets message holders free their images; the call holder also stops its icon shake here.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is MessageViewHolder) {
            holder.releaseImage()
        }
    }

    /**
     * Inflates without attaching, since RecyclerView adds the item view itself. Every direct child
     * of layoutContent is hidden except the one with childId; an id not found among them leaves
     * all of them hidden.
     */
    private fun inflateItem(
        parent: ViewGroup,
        @IdRes childId: Int
    ): View {
        val parentView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_chat, parent, false)
        val contentLayout = parentView.findViewById<ViewGroup>(R.id.layoutContent)

        contentLayout.children.forEach { child ->
            child.visibility = if (child.id == childId) View.VISIBLE else View.GONE
        }

        return parentView
    }

    /**
     * Only used between getItemViewType and onCreateViewHolder, so the values need only be
     * distinct.
     */
    companion object {
        private const val LOG_MESSAGE = 1
        private const val CHAT_LOG = 4
        private const val STICKER_MESSAGE = 5
        private const val GIF_MESSAGE = 6
        private const val TEXT_MESSAGE = 7
        private const val MEDIA_MESSAGE = 8
        private const val CALL_MESSAGE = 9
    }
}
