/*
 * Shows a fixed unsupported-message notice as a chat log row and changes only its text color per
 * room. create inflates the row layout without attaching it, because RecyclerView attaches item
 * views itself. bind then picks the color from the room.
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
import jp.bralevio.android.utils.view.color as getColorCompat

internal class ChatLogViewHolder private constructor(view: View) : RecyclerView.ViewHolder(view) {
    
    private val logView = itemView.findViewById<TextView>(ViewIdResources.logView).apply {
        // This is set once here and bind never changes it, so every row shows the same string.
        text = itemView.context.getString(com.bralevio.himabuThai.R.string.chat_message_not_support)
    }
    
    fun bind(room: ChatRoom) {
        itemView.context.run {
            // A room with a background gets white text, and any other room gets R.color.black55.
            val textColor = if (room.background != null) R.color.white else R.color.black55
            logView.setTextColor(getColorCompat(textColor))
        }
    }
    
    companion object {
    
        fun create(parentView: ViewGroup): ChatLogViewHolder {
            val layoutInflater = LayoutInflater.from(parentView.context)
            return ChatLogViewHolder(
                layoutInflater.inflate(com.bralevio.himabuThai.R.layout.item_chat_log, parentView, false))
        }
    }
}
