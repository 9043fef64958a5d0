/*
 * Shows a PostTag in an item_post_tag row as "#" plus the tag, with its post count filled into the
 * post_tag_count string, and claims only PostTag items in matches. Taps on the whole row are bound
 * in onAttach and passed to the callback given to the constructor.
 */
package com.zalvaza.himabu.post.tag

import android.widget.TextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.model.PostTag
import jp.bralevio.android.utils.view.ItemBinding

class PostTagAdapter(
    private val onItemClick: (PostTag) -> Unit
) : ItemBinding<PostTag>(R.layout.item_post_tag) {

    override fun bindItem(item: PostTag) {
        val tagText = "#${item.tag}"
        itemView
            .findViewById<TextView>(ViewIdResources.tagText)
            .text = tagText

        itemView
            .findViewById<TextView>(ViewIdResources.countText)
            .text = context.getString(R.string.post_tag_count, item.postHashtagsCount)
    }

    override fun matches(item: Any) = item is PostTag

    override fun onAttach() {
        bindClick(itemView, onItemClick)
    }
}
