package com.zalvaza.himabu.chat.activity

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalvaza.himabu.common.custom.EndlessRecyclerOnScrollListener

/**
 * 滚动加载更多监听器：触发加载时让宿主 Activity 加载更早的消息。
 *
 * @param layoutManager 传给父类的布局管理器
 * @param activity 宿主 Activity
 * @param manager 列表布局管理器（未使用）
 */
class ScrollLoadMoreListener internal constructor(
    layoutManager: RecyclerView.LayoutManager,
    private val activity: ChatActivity,
    manager: LinearLayoutManager
) : EndlessRecyclerOnScrollListener(layoutManager) {
    /**
     * The page number passed in is ignored; each trigger just asks the activity to load the next
     * batch of older messages.
     */
    override fun onLoadMore(current_page: Int) {
        // Runs on every load-more trigger, so the activity decides how repeated requests are
        // handled.
        activity.loadMoreMessages()
    }
}
