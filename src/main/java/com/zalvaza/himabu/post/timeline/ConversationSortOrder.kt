package com.zalvaza.himabu.post.timeline

import com.bralevio.himabuThai.R

/**
 * 雑談タイムラインの表示並び順
 */
enum class ConversationSortOrder(val labelRes: Int, val iconRes: Int) {
    /** 最新（新しい順） */
    LATEST(R.string.post_conversation_sort_latest, R.drawable.ic_sort_down),

    /** 古い順 */
    OLDEST(R.string.post_conversation_sort_oldest, R.drawable.ic_sort_up),
}
