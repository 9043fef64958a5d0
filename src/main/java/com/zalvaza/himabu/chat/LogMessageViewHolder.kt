/*
 * Draws a chat log line whose text color depends on whether the room has a background, and whose
 * wording depends on whether the current user sent the message. Rows are built through the
 * Factory's create, which inflates the layout, and bind fills a row for each message.
 */
package com.zalvaza.himabu.chat

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.webrtclib.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.model.realm.ChatRoom
import com.zalvaza.himabu.model.realm.Message
import jp.bralevio.android.utils.view.color as getColorCompat

class LogMessageViewHolder(itemView: View)
    : RecyclerView.ViewHolder(itemView) {

    private val logView: TextView = itemView.findViewById(ViewIdResources.logView)

    fun bind(room: ChatRoom, message: Message, currentUserId: Long) {
        val context = itemView.context
        // Any non-null room background selects white text; a null background selects the black55
        // shade.
        logView.setTextColor(
            context.getColorCompat(
                if (room.background != null) R.color.white else R.color.black55
            )
        )
        // Only the sender's id is compared, so the same message reads as the self version for its
        // sender and as the general version for everyone else.
        logView.text = if (message.userId == currentUserId) {
            context.getString(com.bralevio.himabuThai.R.string.chat_message_screenshot_self)
        } else {
            context.getString(com.bralevio.himabuThai.R.string.chat_message_screenshot)
        }
    }

    companion object Factory {
        fun create(parentView: ViewGroup): LogMessageViewHolder {
            val inflater = LayoutInflater.from(parentView.context)
            // attachToRoot is false because RecyclerView adds the item view to the parent itself.
            val itemView = inflater.inflate(com.bralevio.himabuThai.R.layout.item_chat_log, parentView, false)
            return LogMessageViewHolder(itemView)
        }
    }
}
