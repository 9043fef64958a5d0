/*
 * Hosts a horizontally scrolling list inside one row of an outer list, with a title bound per
 * item. The inner adapter comes from the constructor and is attached in onAttach, so every row of
 * this delegate shows the same adapter's content and only the title changes with the item.
 */
package com.zalvaza.himabu.items

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.bralevio.himabuThai.R
import jp.bralevio.android.utils.view.BindingAdapter
import jp.bralevio.android.utils.view.ItemBinding
import jp.bralevio.android.utils.view.dpToPx
import kotlinx.android.synthetic.main.item_horizontal_recycler_with_header.*

class HorizontalRecyclerDelegate(private val recyclerAdapter: BindingAdapter) : ItemBinding<HorizontalRecyclerDelegate.HorizontalRecyclerItem>(R.layout.item_horizontal_recycler_with_header) {

    override fun matches(item: Any) = item is HorizontalRecyclerItem

    override fun bindItem(item: HorizontalRecyclerItem) {
        textHorizontalItemsHeader.text = item.title
    }

    override fun onAttach() {
        (itemView.layoutParams as? StaggeredGridLayoutManager.LayoutParams)?.let {
            it.isFullSpan = true
            it.bottomMargin = resources.dpToPx(4f)
        }

        recyclerHorizontalItems.run {
            // Declares that adapter changes do not alter the inner list's own size, so it need not
            // re-measure itself when they happen.
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = recyclerAdapter
        }
    }

    class HorizontalRecyclerItem(val title: String)
}
