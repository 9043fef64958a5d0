package com.zalvaza.himabu.group.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.imageloader.DefaultImageLoader
import com.zalvaza.himabu.feed.adapter.AdInsertingAdapter
import com.zalvaza.himabu.group.viewholder.GroupViewHolder
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.model.realm.GroupCategory
import com.zalvaza.himabu.navigation.Navigator
import jp.bralevio.android.ads.banner.AdDisplayController

class GroupAdapter(
    private val imageLoader: DefaultImageLoader,
    adItemLoader: AdDisplayController,
    navigator: Navigator,
    private var smallIcons: Boolean,
    private var categories: List<GroupCategory>,
    private val onProfileClick: (Group) -> Unit,
    private val onGroupClick: (Group) -> Unit,
    private val onPopupClick: (Group) -> Unit
) : AdInsertingAdapter<Group>(adItemLoader, navigator) {
    private var items = listOf<Group>()
    private var spanCount = 3
    override val dataCount: Int get() = items.size
    override fun getAdFrequency(): Int = spanCount

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        super.onBindViewHolder(holder, position)
        if (holder is GroupViewHolder) {
            val item = getItem(position)
            holder.bind(item)
        }
    }

    private fun clearUnread(item : Group) {
        for (group in items) {
            if (group.id == item.id) {
                group.unreadCounts = 0
                break
            }
        }
        notifyDataSetChanged()
    }

    override fun getDataItem(position: Int): Group? = items.getOrNull(position)

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder =
        if (viewType == 0) {
            GroupViewHolder(
                parent,
                imageLoader,
                smallIcons,
                categories,
                onProfileClick,
                onGroupClick,
                onPopupClick
            ) { clearUnread(it) }
        } else {
            super.onCreateViewHolder(parent, viewType)
        }

    fun addItems(items: List<Group>) {
        this.items += items
        updateAdPositions()
    }

    fun clear() {
        this.items = emptyList()
        clearAdPositions()
    }

    fun updatePending(item: Group) {
        for (group in items) {
            if (group.id == item.id) {
                group.isPending = item.isPending
                break
            }
        }
    }
}
